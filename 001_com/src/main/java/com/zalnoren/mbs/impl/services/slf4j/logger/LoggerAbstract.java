/*
 * Maps every SLF4J trace, debug, info, warn and error overload, with or without a Marker, onto two
 * internal entry points that carry a numeric level from 5 for trace down to 1 for error. One- and
 * two-argument calls are packed into one shared two-slot array under a lock. Varargs calls pass
 * their own array straight through, and plain messages pass null. Subclasses supply isLevelEnabled
 * and logInner: the is...Enabled queries go to the first, and every logging call ends in the
 * second. A Throwable is not handled here; it travels as one more parameter.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Thread safe logger.
 *
 */
public abstract class LoggerAbstract implements Logger {

    /**
     * Fixed at construction; OSGiLogger uses it as the key when looking up the configured level.
     */
    private final String name;

    protected LoggerAbstract(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isTraceEnabled() {
        // Passes a null marker, so the unmarked and marked queries differ only in the marker
        // handed to isLevelEnabled.
        return isLevelEnabled(LEVEL_TRACE, null);
    }

    @Override
    public final void trace(String msg) {
        // A plain message passes a null array, which OSGiLogger and SimpleLogger take to mean no
        // formatting: the text is logged as given, without going through the formatter.
        log(LEVEL_TRACE, null, msg, null);
    }

    @Override
    public final void trace(String format, Object arg) {
        // The single argument fills the first slot of the shared wrapper and the second slot stays
        // null, so trace("x={}", 7) reaches logInner with params [7, null].
        log(LEVEL_TRACE, null, format, arg, null);
    }

    @Override
    public final void trace(String format, Object arg1, Object arg2) {
        log(LEVEL_TRACE, null, format, arg1, arg2);
    }

    @Override
    public final void trace(String format, Object... args) {
        // Varargs go through the unsynchronized overload, so the caller's own array reaches
        // logInner directly, without the shared wrapper or its lock.
        log(LEVEL_TRACE, null, format, args);
    }

    @Override
    public final void trace(String msg, Throwable t) {
        // The Throwable travels as an ordinary first parameter, giving params [t, null]. The
        // subclasses recover it by scanning params from the end, and msg still goes through the
        // formatter because params is non-null.
        log(LEVEL_TRACE, null, msg, t, null);
    }

    @Override
    public final boolean isTraceEnabled(Marker marker) {
        // Marker variants hand the marker unchanged to both isLevelEnabled and logInner.
        return isLevelEnabled(LEVEL_TRACE, marker);
    }

    @Override
    public final void trace(Marker marker, String msg) {
        log(LEVEL_TRACE, marker, msg, null);
    }

    @Override
    public final void trace(Marker marker, String format, Object arg) {
        log(LEVEL_TRACE, marker, format, arg, null);
    }

    @Override
    public final void trace(Marker marker, String format, Object arg1, Object arg2) {
        log(LEVEL_TRACE, marker, format, arg1, arg2);
    }

    @Override
    public final void trace(Marker marker, String format, Object... args) {
        log(LEVEL_TRACE, marker, format, args);
    }

    @Override
    public final void trace(Marker marker, String msg, Throwable t) {
        log(LEVEL_TRACE, marker, msg, t, null);
    }

    @Override
    public final boolean isDebugEnabled() {
        // Debug is level 4. Subclasses compare numbers, so a threshold of 3 turns off debug and
        // trace while info, warn and error stay on.
        return isLevelEnabled(LEVEL_DEBUG, null);
    }

    @Override
    public final void debug(String msg) {
        log(LEVEL_DEBUG, null, msg, null);
    }

    @Override
    public final void debug(String format, Object arg) {
        log(LEVEL_DEBUG, null, format, arg, null);
    }

    @Override
    public final void debug(String format, Object arg1, Object arg2) {
        log(LEVEL_DEBUG, null, format, arg1, arg2);
    }

    @Override
    public final void debug(String format, Object... args) {
        log(LEVEL_DEBUG, null, format, args);
    }

    @Override
    public final void debug(String msg, Throwable t) {
        log(LEVEL_DEBUG, null, msg, t, null);
    }

    @Override
    public final boolean isDebugEnabled(Marker marker) {
        return isLevelEnabled(LEVEL_DEBUG, marker);
    }

    @Override
    public final void debug(Marker marker, String msg) {
        log(LEVEL_DEBUG, marker, msg, null);
    }

    @Override
    public final void debug(Marker marker, String format, Object arg) {
        log(LEVEL_DEBUG, marker, format, arg, null);
    }

    @Override
    public final void debug(Marker marker, String format, Object arg1, Object arg2) {
        log(LEVEL_DEBUG, marker, format, arg1, arg2);
    }

    @Override
    public final void debug(Marker marker, String format, Object... args) {
        log(LEVEL_DEBUG, marker, format, args);
    }

    @Override
    public final void debug(Marker marker, String msg, Throwable t) {
        log(LEVEL_DEBUG, marker, msg, t, null);
    }

    @Override
    public final boolean isInfoEnabled() {
        // Info is level 3, which is exactly OSGiLogger's default threshold, so info passes when no
        // level is configured.
        return isLevelEnabled(LEVEL_INFO, null);
    }

    @Override
    public final void info(String msg) {
        log(LEVEL_INFO, null, msg, null);
    }

    @Override
    public final void info(String format, Object arg) {
        log(LEVEL_INFO, null, format, arg, null);
    }

    @Override
    public final void info(String format, Object arg1, Object arg2) {
        log(LEVEL_INFO, null, format, arg1, arg2);
    }

    @Override
    public final void info(String format, Object... args) {
        log(LEVEL_INFO, null, format, args);
    }

    @Override
    public final void info(String msg, Throwable t) {
        log(LEVEL_INFO, null, msg, t, null);
    }

    @Override
    public final boolean isInfoEnabled(Marker marker) {
        return isLevelEnabled(LEVEL_INFO, marker);
    }

    @Override
    public final void info(Marker marker, String msg) {
        log(LEVEL_INFO, marker, msg, null);
    }

    @Override
    public final void info(Marker marker, String format, Object arg) {
        log(LEVEL_INFO, marker, format, arg, null);
    }

    @Override
    public final void info(Marker marker, String format, Object arg1, Object arg2) {
        log(LEVEL_INFO, marker, format, arg1, arg2);
    }

    @Override
    public final void info(Marker marker, String format, Object... args) {
        log(LEVEL_INFO, marker, format, args);
    }

    @Override
    public final void info(Marker marker, String msg, Throwable t) {
        log(LEVEL_INFO, marker, msg, t, null);
    }

    @Override
    public final boolean isWarnEnabled() {
        // Warn is level 2 and passes any threshold of 2 or more.
        return isLevelEnabled(LEVEL_WARN, null);
    }

    @Override
    public final void warn(String msg) {
        log(LEVEL_WARN, null, msg, null);
    }

    @Override
    public final void warn(String format, Object arg) {
        log(LEVEL_WARN, null, format, arg, null);
    }

    @Override
    public final void warn(String format, Object... args) {
        log(LEVEL_WARN, null, format, args);
    }

    @Override
    public final void warn(String format, Object arg1, Object arg2) {
        log(LEVEL_WARN, null, format, arg1, arg2);
    }

    @Override
    public final void warn(String msg, Throwable t) {
        log(LEVEL_WARN, null, msg, t, null);
    }

    @Override
    public final boolean isWarnEnabled(Marker marker) {
        return isLevelEnabled(LEVEL_WARN, marker);
    }

    @Override
    public final void warn(Marker marker, String msg) {
        log(LEVEL_WARN, marker, msg, null);
    }

    @Override
    public final void warn(Marker marker, String format, Object arg) {
        log(LEVEL_WARN, marker, format, arg, null);
    }

    @Override
    public final void warn(Marker marker, String format, Object arg1, Object arg2) {
        log(LEVEL_WARN, marker, format, arg1, arg2);
    }

    @Override
    public final void warn(Marker marker, String format, Object... args) {
        log(LEVEL_WARN, marker, format, args);
    }

    @Override
    public final void warn(Marker marker, String msg, Throwable t) {
        log(LEVEL_WARN, marker, msg, t, null);
    }

    @Override
    public final boolean isErrorEnabled() {
        // Error is level 1, the smallest number, so it passes any threshold of 1 or more.
        return isLevelEnabled(LEVEL_ERROR, null);
    }

    @Override
    public final void error(String msg) {
        log(LEVEL_ERROR, null, msg, null);
    }

    @Override
    public final void error(String format, Object arg) {
        log(LEVEL_ERROR, null, format, arg, null);
    }

    @Override
    public final void error(String format, Object arg1, Object arg2) {
        log(LEVEL_ERROR, null, format, arg1, arg2);
    }

    @Override
    public final void error(String format, Object... args) {
        log(LEVEL_ERROR, null, format, args);
    }

    @Override
    public final void error(String msg, Throwable t) {
        log(LEVEL_ERROR, null, msg, t, null);
    }

    @Override
    public final boolean isErrorEnabled(Marker marker) {
        return isLevelEnabled(LEVEL_ERROR, marker);
    }

    @Override
    public final void error(Marker marker, String msg) {
        log(LEVEL_ERROR, marker, msg, null);
    }

    @Override
    public final void error(Marker marker, String format, Object arg) {
        log(LEVEL_ERROR, marker, format, arg, null);
    }

    @Override
    public final void error(Marker marker, String format, Object arg1, Object arg2) {
        log(LEVEL_ERROR, marker, format, arg1, arg2);
    }

    @Override
    public final void error(Marker marker, String format, Object... args) {
        log(LEVEL_ERROR, marker, format, args);
    }

    @Override
    public final void error(Marker marker, String msg, Throwable t) {
        log(LEVEL_ERROR, marker, msg, t, null);
    }

    /**
     * Two-slot argument array reused by every one- and two-argument call on this logger instance.
     * Its monitor is the lock that keeps two threads from overwriting each other's arguments.
     */
    private final Object[] paramsWrapper = new Object[2];

    /**
     * The lock is held for the whole logInner call, so concurrent one- and two-argument logging on
     * one logger runs one call at a time. logInner must not keep the array after it returns,
     * because the array is reused.
     */
    public final void log(int level, Marker marker, String pattern, Object param1, Object param2) {
        synchronized (paramsWrapper) {
            try {
                paramsWrapper[0] = param1;
                paramsWrapper[1] = param2;
                logInner(level, marker, pattern, paramsWrapper);
            } finally {
                // Clearing both slots in finally, even when logInner throws, stops the wrapper
                // from keeping the last arguments reachable after the call.
                paramsWrapper[1] = paramsWrapper[0] = null;
            }
        }
    }

    /**
     * No lock is taken because this class never reuses the caller's array; a null array is passed
     * on as is.
     */
    public final void log(int level, Marker marker, String pattern, Object[] params) {
        logInner(level, marker, pattern, params);
    }

    /**
     * Receives a level from 1 (error) to 5 (trace) and a marker that may be null.
     */
    protected abstract boolean isLevelEnabled(int level, Marker marker);

    /**
     * Receives the shared wrapper, a caller-owned array or null; filtering, formatting and output
     * are left to the implementation.
     */
    protected abstract void logInner(int level, Marker marker, String pattern, Object[] params);

    /**
     * Lower numbers are more severe; the subclasses treat a level as enabled when it is at or
     * below a threshold.
     */
    private static final int LEVEL_TRACE = 5;
    private static final int LEVEL_DEBUG = 4;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_WARN = 2;
    private static final int LEVEL_ERROR = 1;

    /**
     * Used by subclasses when a call arrives with a null pattern.
     */
    protected static final String NO_MESSAGE = "";
}
