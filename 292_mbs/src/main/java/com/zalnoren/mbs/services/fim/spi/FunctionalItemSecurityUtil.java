package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.util.security.SecurityUtil;

import java.security.AccessControlContext;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Security helpers for FunctionalItem implementations: permission checks and execution of
 * operations under privileges.
 * 
 */
public final class FunctionalItemSecurityUtil {

    /**
     * Services for operations with enabled security.
     */
    private final SecurityUtil util;

    /**
     * Dispatcher with all executed privileged operations.
     */
    private final Dispatcher dispatcher;

    /**
     * Creates and initializes the SecurityUtil.
     * 
     * @param accessControlContext
     *      the access control context used for privileged operations, or null.
     */
    public FunctionalItemSecurityUtil(AccessControlContext accessControlContext) {
        // Without a given context the helper is created from a boolean flag instead.
        if (accessControlContext == null) {
            util = new SecurityUtil(true);
        }
        else {
            util = new SecurityUtil(accessControlContext);
        }
        // One dispatcher is shared by all privileged operations of this instance.
        dispatcher = new Dispatcher();
    }

    /**
     * Returns the dispatcher of the privileged operations.
     */
    Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Makes a SecurityManager check for a FunctionalItemPermission with specified name, access type and properties.
     * 
     * @param item
     *      the functional item for check. Not null.
     * @param name
     *      the access type name. Not null.
     * @param accessType
     *      the type of access for the permission.
     * @param permProperies
     *      the permission properties for the access. Valid value for this parameter depends on the implementation
     *      of the permission object.
     * @exception SecurityException
     *      if a security manager exists and its checkPermission method doesn't allow the access.
     */
    public static void checkPermission(FunctionalItem item, String name, String accessType, Map<String, ?> permProperies) {
        // With no security manager no check happens and the call is a no-op.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new FunctionalItemPermission(item, name, accessType, permProperies));
        }
    }

    /**
     * Makes a SecurityManager check for a FunctionalItemPermission capable to provide lifecycle controlling access 
     * with specified type and properties.
     * 
     * @param item
     *      the functional item for check. Not null.
     * @param lifecycleType
     *      the lifecycle type.
     * @param permProperies
     *      the permission properties for the access. Valid value for this parameter depends on the implementation
     *      of the permission object.
     * @exception SecurityException
     *      if a security manager exists and its checkPermission method doesn't allow the access.
     */
    public static void checkPermission(FunctionalItem item, String lifecycleType, Map<String, ?> permProperies) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new FunctionalItemPermission(item, lifecycleType, permProperies));
        }
    }

    /**
     * Posts the event through the given EventAdmin, privileged when security is enabled.
     * 
     * @exception IllegalArgumentException if {@code eventAdmin} is null
     */
    public void postEvent(EventAdmin eventAdmin, Event event) {
        if (eventAdmin == null) {
            // The event is rendered before throwing so the message names what was lost.
            String errorMsg = "EventAdmin is not available. Unable to post event " + FunctionalItemEvents.debugEvent(event);
            if (Log.getDebugEvent()) {
                Log.debugEvent(errorMsg);
            }
            throw new IllegalArgumentException(errorMsg);
        }
        if (Log.getDebugEvent()) {
            Log.debugEvent("Post event " + FunctionalItemEvents.debugEvent(event));
        }
        // Without a security manager the dispatcher is called directly, skipping the privileged
        // wrapper.
        if (System.getSecurityManager() == null) {
            dispatcher.postEventSecured(eventAdmin, event);
        }
        else {
            try {
                // -100 selects the post-event action in the dispatcher; it must match the
                // dispatcher's index for posting.
                util.doPrivileged(dispatcher, Dispatcher.POST_EVENT, eventAdmin, event);
            }
            catch (RuntimeException ex) {
                // Runtime exceptions pass through unchanged; only checked exceptions are wrapped.
                throw ex;
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns the class loader that loaded {@code clazz}.
     * 
     */
    public ClassLoader getClassLoader(Class clazz) {
        if (System.getSecurityManager() == null) {
            return dispatcher.getClassLoaderSecured(clazz);
        }
        try {
            // -200 selects the class loader action in the dispatcher.
            return (ClassLoader) util.doPrivileged(dispatcher, Dispatcher.GET_CLASS_LOADER, clazz);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Gives a possibility to execute intermediate operations under specific privileges.
     * 
     * @param index
     *      the index of the privileged action
     * @param item
     *      the functional item for which the operation has to be configured. Not null.
     * @param p1
     *      the first member used by this privilege operation
     * @param p2
     *      the second member used by this privilege operation
     * @param p3
     *      the third member used by this privilege operation
     * @exception Exception
     *      for any thrown Exception from the method being executed
     */
    Object doPrivileged(int index, AbstractFunctionalItem item, Object p1, Object p2, Object p3) throws Exception {
        // Checked exceptions from the action propagate to the caller.
        return util.doPrivileged(dispatcher, index, item, p1, p2, p3);
    }

    /**
     * Executes privileged operation and throws runtime exception in case of problems.
     */
    Object doPrivilegedOmissible(int index, AbstractFunctionalItem item, Object p1, Object p2, Object p3) {
        try {
            // The checked form wrapped so callers need not declare Exception; the cause is kept.
            return util.doPrivileged(dispatcher, index, item, p1, p2, p3);
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
