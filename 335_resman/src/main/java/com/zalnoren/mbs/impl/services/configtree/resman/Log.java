/*
 * Static logging facade over a ManagedLog. The constructor builds the shared log with a map from
 * level numbers to level names, and close() discards it. Other classes use the static methods,
 * which do nothing for info and error when no log exists.
 */
package com.zalnoren.mbs.impl.services.configtree.resman;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logging for the {@link ConfigTreeResourcesManager}.
 */
public class Log {
	public static final String HEADER = "ConfigTreeResourceManager";
	public final static String LOG_PID = "com.zalnoren.services.configtree.resman.log";
    public final static int RESOURCE_MANAGER_LEVEL = 2;
    public final static int RESOURCE_MANAGER_DB_LEVEL = 3;
    /**
     * Static and shared, so the last constructed instance wins. It is null before construction and
     * after close(); debug() does not check for null, so calls are guarded by isDebugOn.
     */
    private static ManagedLog log;
    private HashIntObjNS mapping = new HashIntObjNS(4);
    
    public Log(BundleContext bc) {
    	// Maps each level number used by callers to the name handed to ManagedLog.
    	mapping.put(0, "DEBUG");
    	mapping.put(RESOURCE_MANAGER_LEVEL, "resources.management");
    	mapping.put(RESOURCE_MANAGER_DB_LEVEL, "resources.db.management");
    	log = new ManagedLog(bc, mapping, LOG_PID, null);
    }

    /**
     * Returns false when no log exists, so debug calls guarded by it never reach a null log.
     */
    public static boolean isDebugOn(int level) {
        return log != null ? log.getLevel(level) : false;
    }
    
    public static void debug(int level, String msg) {
        log.logDebug(HEADER, level, msg, null);
    }
    
    public static void debug(int level, String msg, Throwable t) {
        log.logDebug(HEADER, level, msg, t);
    }

    public static void info(int level, String message){
        if (log != null) {
            log.logInfo(HEADER, level, message);
        }
    }
    
    public static void error(int level, String msg) {
        if (log != null) {
            log.logError(HEADER, level, msg, null);
        }
    }
    
    public static void error(int level, String msg, Throwable t) {
        if (log != null) {
            log.logError(HEADER, level, msg, t);
        }
    }

    public void close() {
        if (log != null) {
            log.close();
        }
        log = null;
        mapping = null;
    }
}
