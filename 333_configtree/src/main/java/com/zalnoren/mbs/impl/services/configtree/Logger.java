/*
 * Routes config-tree log messages to a ManagedLog registered under LOG_PID, tagged with the
 * ConfigTree header and one of two named levels. The constructor installs the log in a static
 * field that all static logging methods share, and close removes it. While no log is installed,
 * every call is silently dropped and isDebugOn returns false.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

public class Logger {

	public static final String HEADER = "ConfigTree"; //$NON-NLS-1$

	/**
	 * The identifier by which the Log service is registered in the Configuration Admin.
	 */
	public static final String LOG_PID = "com.zalnoren.services.configtree.debug"; //$NON-NLS-1$
	
	/**
	 * The identifier for config tree log
	 */
	public static final int CONFIG_LEVEL = 2;
	
	/**
	 * The identifier for config manager log
	 */
	public static final int CONFIG_MANAGER_LEVEL = 3;

	/**
	 * Gives ManagedLog a readable name for each numeric level it is handed.
	 */
	private HashIntObjNS mapping = new HashIntObjNS(3);
	
	private static ManagedLog log;
	
	public Logger (BundleContext bc) {
		mapping.put(CONFIG_LEVEL, "CONFIG_LEVEL"); //$NON-NLS-1$
		mapping.put(CONFIG_MANAGER_LEVEL, "CONFIG_MANAGER_LEVEL"); //$NON-NLS-1$
		// Constructing a later Logger replaces this shared log for all static callers.
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn(int level) {
		if (log != null){
			return log.getLevel(level);
		}
		return false;
	}
	
	
	public static void debug (int level, String msg) {
		if (log != null) {
			log.logDebug(HEADER, level, msg, null);
		}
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
	
	public static void warning(int level, String msg, Throwable t) {
		if (log != null) {
			log.logWarning(HEADER, level, msg, t);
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
