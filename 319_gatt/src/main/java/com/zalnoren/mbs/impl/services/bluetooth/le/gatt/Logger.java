package com.zalnoren.mbs.impl.services.bluetooth.le.gatt;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * Log definition
 *
 */
public class Logger {

    /**
     * Log instance
     */
    private static Log log = null;

    /**
     * Constructor
     */
    public Logger(BundleContext bc) {
        // The static log is replaced by each construction; an earlier Log is not closed here.
        log = new Log(bc);
    }

    /**
     * Close method
     */
    public static void close() {
        // Safe to call repeatedly or before any construction, since the field is cleared after
        // closing.
        if(log != null) {
            log.close();
            log = null;
        }
    }

    /**
     * Returns boolean value whether the log level is set to debug
     *
     * @return if log is null the returned value is false
     *   otherwise whether the value obtained from getLogLevel() is equal to or higher than the debug level (4)
     *
     */
    public static boolean isDebugOn() {
        if(log != null) {
            // Levels at or above 4 count as debug.
            return log.getLogLevel() >= 4;
        }

        return false;
    }

    /**
     * Log a message at debug-level
     *
     * @param  msg msg to be printed
     * @param  t not logged
     *
     */
    public static void debug(String msg, Throwable t) {
        if(log != null) {
            // The throwable argument is dropped; only the message is logged.
            log.debug(msg, null);
        }
    }

    /**
     * Log a message at info-level
     *
     * @param  msg msg to be printed
     * @param  t not logged
     *
     */
    public static void info(String msg, Throwable t) {
        if(log != null) {
            // The throwable is ignored at info level.
            log.info(msg);
        }
    }

    /**
     * Log a message at warning-level
     *
     * @param  msg msg to be printed
     * @param  t not logged
     *
     */
    public static void warning(String msg, Throwable t) {
        if(log != null) {
            // Passes null instead of t, so warnings never carry a stack trace.
            log.warning(msg, null);
        }
    }

    /**
     * Log a message and a failure throwable at error-level
     *
     * @param  msg msg to be printed
     * @param  t a failure throwable at error-level
     *
     */
    public static void error(String msg, Throwable t) {
        if(log != null) {
            // Only error forwards the throwable, so failures logged here keep their cause.
            log.error(msg, t);
        }
    }
}
