/*
 * Logs to the ConsoleLogger until a delegate is set, then forwards level checks and records to
 * that delegate.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.propertiesfile.NLS;

import org.slf4j.Marker;

/**
 * Simple logger
 */
class SimpleLogger extends LoggerAbstract {

    private LoggerAbstract delegate;

    protected SimpleLogger(String name) {
        super(name);
    }

    @Override
    protected boolean isLevelEnabled(int level, Marker marker) {
        LoggerAbstract d = delegate;
        // Without a delegate only levels below 4 are enabled: info, warn and error.
        return ( (d != null) ? d.isLevelEnabled(level, marker) : level < 4);
    }

    @Override
    protected void logInner(int level, Marker marker, String pattern, Object[] params) {
        if (isLevelEnabled(level, marker)) {
            // Reading the field once into a local keeps a concurrent setDelegate from changing the
            // target between the null check and the call.
            LoggerAbstract d = delegate;
            if (d != null) {
                d.logInner(level, marker, pattern, params);
            } else {
                // Same handling as OSGiLogger: the last Throwable in params is picked out, and the
                // pattern is formatted only when params is non-null.
                Throwable throwable = null;
                if (null != params) {
                    final int last = params.length - 1;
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

                final ConsoleLogger logger = ConsoleLogger.getInstance();
                logger.log(level, System.currentTimeMillis(), 0L, message, throwable);
            }
        }
    }

    void setDelegate(LoggerAbstract delegate) {
        this.delegate = delegate;
    }
}
