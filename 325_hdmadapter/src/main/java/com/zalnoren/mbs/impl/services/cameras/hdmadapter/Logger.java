package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.util.MeasurementsWrapper;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * Logging and measurement helper used within the camera adapter bundle.
 * Logging calls are ignored while no log is available.
 * 
 */
public class Logger {
		
	/**
	 * Static yet set by every constructor, so the most recently created Logger replaces the shared
	 * log for all callers.
	 */
	static Log log;
	
	/**
	 * Creates Logger instance used within the current bundle instance
	 * (NOTE: not a singleton!)
	 * 
	 * @param bc The bundle context used to create the log
	 */
	public Logger(BundleContext bc) {
		log = new Log(bc);
	}
	
	/**
	 * Closes internally kept log instance. After invocation the
	 * logging methods do nothing until a new Logger is created
	 */
	public static void close() {
		// Clearing the field makes later logging calls silent no-ops until a new Logger is
		// constructed.
		if (log != null) {
			log.close();
			log = null;
		}
	}
	
	/**
	 * Checks whether debug mode of logging is switched on
	 * 
	 * @return true or false
	 */	
	public static boolean isDebugOn() {
		if (log != null) {
			// Debug counts as on at log level 4 or above.
			return log.getLogLevel() >= 4;
		} else {
			return false;
		}
	}
	
	/**
	 * Logs a debug message; the Throwable is not logged
	 * 
	 * @param msg The logging message info
	 * @param t The logging message Throwable (ignored)
	 */	
	public static void debug(String msg, Throwable t) {
		if (log != null) {
			log.debug(msg, null);
		}
	}
	
	/**
	 * Logs an info message; the Throwable is not logged
	 * 
	 * @param msg The logging message info
	 * @param t The logging message Throwable (ignored)
	 */			
	public static void info(String msg, Throwable t) {
		if (log != null) {
			log.info(msg);
		}
	}
	
	/**
	 * Logs a warning message; the Throwable is not logged
	 * 
	 * @param msg The logging message info
	 * @param t The logging message Throwable (ignored)
	 */				
	public static void warning(String msg, Throwable t) {
		if (log != null) {
			log.warning(msg, null);
		}
	}
	
	/**
	 * Logs an error message and (optional) its Throwable
	 * 
	 * @param msg The logging message info
	 * @param t (optional) The logging message Throwable
	 */						
	public static void error(String msg, Throwable t) {
		if (log != null) {
			log.error(msg, t);
		}
	}
	
	
	public static boolean hasMeasurements() {
		return MeasurementsWrapper.hasMeasurements();
	}
	
	/**
	 * Produces "begin.<clazz>.<text>"; endMeasure uses the "end." prefix, so callers should pass
	 * identical clazz and text to pair the two.
	 */
	public static void beginMeasure(String clazz, String text) {
		measureNow("begin." + clazz + "." + text);
	}
	
	public static void endMeasure(String clazz, String text) {
		measureNow("end." + clazz + "." + text);
	}

	private static void measureNow(String text) {
		MeasurementsWrapper.measureNow("CameraAdapter", text);
	}
	
}
