package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.osgi.framework.BundleException;

/**
 * Util class for execution of operations on functional items of type bundle. This class is responsible for invoking the
 * operations in presence of security manager.
 */
public final class BundleOperationHandler {

    /**
     * Executes given function, handling {@code securityManager} presence.
     *
     * @param function the consumer function for execution.
     * @param input the input for consumer function.
     * @throws BundleException if some error occurs.
     */
    static void execDoPrivileged(CheckedFunction<InputStream> function, InputStream input) throws BundleException {
        // Without a security manager the call runs directly, so permission checks inside the
        // function see the full caller stack only when one is installed.
        if (System.getSecurityManager() != null) {
            try {
                AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                    function.apply(input);
                    return null;
                });
            } catch (PrivilegedActionException e) {
                // Only BundleException can come out here, since the action body can throw nothing
                // else checked; runtime exceptions pass through doPrivileged unwrapped, so this
                // cast does not fail.
                throw (BundleException) e.getException();
            }
        } else {
            function.apply(input);
        }
    }

    /**
     * Executes given runnable, handling {@code securityManager} presence.
     *
     * @param function the runnable for execution.
     * @throws BundleException if some error occurs.
     */
    static void execDoPrivileged(CheckedRunnable function) throws BundleException {
        if (System.getSecurityManager() != null) {
            try {
                AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                    function.run();
                    return null;
                });
            } catch (PrivilegedActionException e) {
                // Same unwrapping as the stream variant: the runnable declares only
                // BundleException, so the cause is always of that type.
                throw (BundleException) e.getException();
            }
        } else {
            function.run();
        }
    }
}
