/*
 * Applies connect and read timeouts to a URLConnection through reflection, so the code still works
 * where those setters are missing. A static initializer runs once through PrivilegedRunner. It
 * looks up each setter, stores the Method it finds and records a flag. setConnectionTimeouts then
 * invokes only the setters whose flag is true. Both timeouts are read from system properties in
 * seconds when the class loads and multiplied by 1000. For example, the default of 60 becomes
 * 60000 ms. A missing or non-numeric property falls back to its default. Later property changes
 * have no effect. Failures while setting a timeout are logged as warnings and never thrown.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.transport;

import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Method;
import java.net.URLConnection;

/**
 * Provides access to the {@link URLConnection#setConnectTimeout(int)} and the
 * {@link URLConnection#setReadTimeout(int)} method of the JDK.
 * <p>
 * The timeouts can be configured by the following properties:
 * </p>
 * <ul>
 * <li>mbs.rmt.http.connection.timeout : connection timeout in seconds
 * (default:<code>60</code>)</li>
 * <li>mbs.rmt.http.socketRead.timeOut : read time out in seconds
 * (default:<code>180</code>)</li>
 * </ul>
 */
public final class ConnectionTimeoutHandler {

    /**
     * The connection timeout to be set with
     * {@link URLConnection#setConnectTimeout(int)}. Value must be in
     * miliseconds!
     */
    private static final int CONNECTION_TIMEOUT = Integer.getInteger(
            "mbs.rmt.http.connection.timeout", 60).intValue()
            * 1000;

    /**
     * The read time out to be set with
     * {@link URLConnection#setReadTimeout(int)}. Value must be in miliseconds!
     */
    private static final int SOCKET_READ_TIMEOUT = Integer.getInteger(
            "mbs.rmt.http.socketRead.timeOut", 180).intValue()
            * 1000;

    /**
     * Written only by the static initializer. Each flag stays false if its lookup failed or if the
     * privileged call threw, since that exception is swallowed.
     */
    private static boolean isSetConnectTimeoutSupported;
    private static boolean isSetSocketReadTimeoutSupported;
    /**
     * Set only together with a true flag, so setConnectionTimeouts never invokes a null Method.
     */
    private static Method setConnectionTimeout;
    private static Method setSocketReadTimeout;
    static {
        try {
            // The dispatcher ignores its type code and arguments; it only performs both lookups
            // inside the privileged call.
            PrivilegedRunner.doPrivileged(null, new PrivilegedDispatcher() {
                public Object dispatchPrivileged(int type, Object arg1,
                        Object arg2, Object arg3, Object arg4)
                        throws Exception {
                    isSetConnectTimeoutSupported = isConnectTimeoutSupported();
                    isSetSocketReadTimeoutSupported = isSocketReadTimeoutSupported();
                    return null;
                }
            }, -1, null);
        } catch (Exception e) {
        }
    }

    /**
     * Each timeout is handled on its own, so a failure in the first does not prevent the second.
     * This must be called before the connection connects for the timeouts to take effect.
     */
    public static void setConnectionTimeouts(URLConnection con) {
        if (isSetConnectTimeoutSupported) {
            try {
                // The int is boxed because Method.invoke takes Object arguments.
                setConnectionTimeout.invoke(con, new Integer(CONNECTION_TIMEOUT));
                if (HttpTransportFactory.logDebug) {
                    Log.debug("Connection TIMEOUT (ms) set to: " +
                            CONNECTION_TIMEOUT);
                }
            } catch (Exception ex) {
                Log.warn("Exception while setting connection timeout: ", ex);
            }
        }
        if (isSetSocketReadTimeoutSupported) {
            try {
                setSocketReadTimeout.invoke(con,
                        new Integer(SOCKET_READ_TIMEOUT));
                if (HttpTransportFactory.logDebug) {
                    Log.debug("Socket Read TIMEOUT (ms) set to: "
                            + SOCKET_READ_TIMEOUT);
                }
            } catch (Exception ex) {
                Log.warn("Exception while setting socket read timeout: ", ex);
            }
        }
    }

    /**
     * Tries URLConnection.setReadTimeout(int) first. Only if that lookup throws does it try the
     * vendor class, which is found by name and must have a public setReadTimeout(int).
     */
    private static boolean isSocketReadTimeoutSupported() {
        Method actualMethod = null;
        try {
            actualMethod = URLConnection.class.getDeclaredMethod(
                    "setReadTimeout", new Class[] { int.class });
        } catch (Exception se) {
            // fall back to the vendor specific HTTP connection class
            try {
                final Class clazz = Class
                        .forName("com.ibm.oti.net.www.protocol.http.HttpURLConnection");
                actualMethod = clazz.getMethod("setReadTimeout",
                        new Class[] { int.class });
            } catch (Exception ex) {
                if (HttpTransportFactory.logDebug) {
                    Log.debug(
                            "URLConnection.setReadTimeout(int timeout) method is NOT supported!",
                            se);
                }
                return false;
            }
        }
        // Reached only when one of the two lookups succeeded, so the stored method is never null
        // here.
        setSocketReadTimeout = actualMethod;

        return true;
    }

    /**
     * Unlike the read timeout, there is no fallback class here; if URLConnection does not declare
     * the method, the connect timeout is never set.
     */
    private static boolean isConnectTimeoutSupported() {
        Method actualMethod = null;
        try {
            actualMethod = URLConnection.class.getDeclaredMethod(
                    "setConnectTimeout", new Class[] { int.class });
            setConnectionTimeout = actualMethod;
            return true;
        } catch (Exception se) {
            if (HttpTransportFactory.logDebug) {
                Log.debug(
                        "URLConnection.setConnectTimeout(int timeout) method is NOT supported!",
                        se);
            }
            return false;
        }
    }

    /** Ensure no instances. */
    private ConnectionTimeoutHandler() {
    }

}
