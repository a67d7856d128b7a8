/*
 * Hands out one cached SimpleLogger per name until loggerFacadeInit is called. From then on every
 * cached logger points at the real logger from LoggerFactory, and later requests go to
 * LoggerFactory directly. loggerFacadeDisposed points the cached loggers back at console output.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logger factory
 */
public class SimpleLoggerFactory implements ILoggerFactory {

    public static final SimpleLoggerFactory INSTANCE = new SimpleLoggerFactory();

    private Map<String, SimpleLogger> loggerMap;
    private volatile boolean facadeInit = false;

    public SimpleLoggerFactory() {
        loggerMap = new HashMap<String, SimpleLogger>();
    }

    @Override
    public synchronized Logger getLogger(String name) {
        if (facadeInit) {
            // Loggers returned here are not cached, so loggerFacadeDisposed cannot redirect them.
            return LoggerFactory.getLogger(name);
        }

        SimpleLogger slogger = loggerMap.get(name);
        if (slogger == null) {
            slogger = new SimpleLogger(name);
            loggerMap.put(name, slogger);
        }
        return slogger;
    }

    public synchronized void loggerFacadeInit() {
        for (Map.Entry<String, SimpleLogger> entry : loggerMap.entrySet()) {
            // The cast requires the bound factory to return LoggerAbstract instances.
            entry.getValue().setDelegate((LoggerAbstract) LoggerFactory.getLogger(entry.getKey()));
        }
        facadeInit = true;
    }

    public synchronized void loggerFacadeDisposed() {
        for (SimpleLogger slogger : loggerMap.values()) {
            slogger.setDelegate(null);
        }
        facadeInit = false;
    }
}
