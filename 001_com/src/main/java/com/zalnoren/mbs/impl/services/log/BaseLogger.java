/*
 * Formats log messages, builds an EntryExt and hands it to LogStackConfig, deciding whether a
 * level is enabled from the maximum the config reports for this logger name, or a default. A
 * thread-local flag marks the current thread as logging internally for the duration of each call,
 * which isInternalLogging reports.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class BaseLogger {

    /**
     * Copied once from Activator.DEFAULT_LOG_LEVEL when this class initializes; a later change
     * there is not reflected.
     */
    private static final int DEFAULT_LEVEL = Activator.DEFAULT_LOG_LEVEL;
    private static final String NO_MESSAGE = "";

    private String name;
    private LogStackConfig config;

    private static ThreadLocal<Boolean> logOrigin = new ThreadLocal<Boolean>();

    public BaseLogger(String name, LogStackConfig config) {
        this.name = name;
        this.config = config;
    }

    /**
     * Lower numbers are more severe: a level is enabled when it does not exceed the maximum, so
     * with maximum 3, levels 2 and 3 pass and 4 does not.
     */
    public boolean isLevelEnabled(int level) {
        Number max = config.getLevel(name);
        int maxLevel = null == max ? DEFAULT_LEVEL : max.intValue();
        return level <= maxLevel;
    }

    public boolean isInfoEnabled() {
        return isLevelEnabled(3);
    }

    public boolean isDebugEnabled() {
        return isLevelEnabled(4);
    }

    public boolean isWarningEnabled() {
        return isLevelEnabled(2);
    }

    public void log(int level, String pattern, Object[] params, Bundle bundle,
            ServiceReference<?> ref) {
        log(level, pattern, params, bundle, ref, -1);
    }

    public void log(int level, String pattern, Object[] params, Bundle bundle,
            ServiceReference<?> ref, long timestamp) {
        logOrigin.set(true);
        try {
            Throwable throwable = null;
            if (null != params) {
                // Scans from the end, so the last Throwable wins: {"a", e1, e2} gives e2; it also
                // stays in params for formatting.
                for (int i = params.length - 1; i >= 0; i--) {
                    if (params[i] instanceof Throwable) {
                        throwable = (Throwable) params[i];
                        break;
                    }
                }
            }
            String message;

            if (null != params && null != pattern) {
                message = NLS.fmt(pattern, params);
            } else {
                message = pattern != null ? pattern : NO_MESSAGE;
            }

            config.enhance();
            // The entry is built even for a disabled level; the enabled flag travels in the entry
            // for config.append to act on.
            Entry entry = new EntryExt(name, bundle, ref, level, message, throwable, isLevelEnabled(level));
            // -1 means no timestamp was supplied, so the entry keeps its own.
            if(timestamp != -1) {
                entry.setTimestamp(timestamp);
            }
            config.append(entry, null);
        } finally {
            // Removed in finally, so the flag never outlives this call, even when appending
            // throws.
            logOrigin.remove();
        }
    }

    public static boolean isInternalLogging() {
        return (logOrigin.get() == Boolean.TRUE) ? true : false;
    }
}
