/*
 * Filters each record by the level configured for this logger's name, formats it and pulls out a
 * trailing Throwable. The result goes to the LogStackConfig, or the text is printed to standard
 * output when no config was given. When trace is enabled for the logger, the record is also tagged
 * with the "console" marker.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.log.LogContext;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.slf4j.EntryExt;
import com.zalnoren.mbs.impl.services.slf4j.SLF4JEntry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Logger implementation which uses {@link LogStackConfig} to deliver log
 * messages.
 *
 */
public final class OSGiLogger extends LoggerAbstract {

    private LogContext context;
    private LogStackConfig config;
    private Bundle bundle;

    public OSGiLogger(String name, LogContext context, Bundle bundle, LogStackConfig config) {
        super(name);
        this.context = context;
        this.config = config;
        this.bundle = bundle;
    }

    @Override
    protected final boolean isLevelEnabled(int level, Marker marker) {
        // The marker is ignored. With no configured level the default of 3 applies, so debug (4)
        // is dropped and warn (2) passes.
        Number max = context.getLevel(getName());
        int maxLevel = (null == max ? DEFAULT_LEVEL : max.intValue());
        return level <= maxLevel;
    }

    @Override
    protected final void logInner(int level, Marker marker, String pattern, Object[] params) {
        // Calls arriving here carry no bundle or service reference, so the entry falls back to the
        // bundle given at construction.
        log(level, marker, pattern, params, null, null);
    }

    private final void log(int level, Marker marker, String pattern, Object[] params, Bundle b, ServiceReference<?> ref) {
        if (isLevelEnabled(level, marker)) {
            Throwable throwable = null;
            if (null != params) {
                final int last = params.length - 1;
                // Scanning from the end picks the last Throwable argument; for example, params [t,
                // null] from error(msg, t) yields t.
                for (int i = last; i >= 0; --i) {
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
                message = ((pattern != null) ? pattern : NO_MESSAGE);
            }

            if (null == config) {
                System.out.println(message);
            } else {
                config.enhance();
                if(null == b){
                    b = bundle;
                }
                final EntryExt entry = new EntryExt(getName(), b, ref, level, message, throwable, marker);
                final SLF4JEntry slf = new SLF4JEntry(entry);

                // The console marker is added to the caller's marker when one was passed;
                // otherwise it becomes the marker for this entry.
                if(isTraceEnabled(marker)){
                    final Marker console = MarkerFactory.getMarker(CONSOLE_MARKER);
                    if(null != marker){
                        marker.add(console);
                    } else {
                        marker = console;
                    }
                }

                config.append(slf, marker);
            }
        }
    }

    private static final int DEFAULT_LEVEL = 3;
    private static final String CONSOLE_MARKER = "console";
}
