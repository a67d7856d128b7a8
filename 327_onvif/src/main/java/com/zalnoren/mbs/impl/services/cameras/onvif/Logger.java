/*
 * Wraps one static Log, built from the bundle context by the constructor, behind static methods
 * that do nothing, or report debug as off, while that log is null, that is before construction or
 * after close(). Timing marks go to MeasurementsWrapper under "CameraHTTP", e.g. beginMeasure("x")
 * records "begin.x".
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.services.cameras.util.MeasurementsWrapper;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

public class Logger {
	
	/**
	 * Shared by every instance; the most recent constructor call wins.
	 */
	static Log log;
	
	public Logger(BundleContext bc) {
		log = new Log(bc);
	}
	
	public static void close () {
		if (log != null) {
			log.close();
			log = null;
		}
	}
	
	public static boolean isDebugOn() {
		if (log != null) {
			// 4 is the debug log level
			return log.getLogLevel() >= 4;
		}
		return false;
	}
	
	public static void debug(String msg) {
		if (log != null) {
			log.debug(msg, null);
		}
	}
	
	public static void info(String msg) {
		if (log != null) {
			log.info(msg);
		}
	}
	
	public static void warning(String msg) {
		if (log != null) {
			log.warning(msg, null);
		}
	}
	
	public static void error(String msg, Throwable th) {
		if (log != null) {
			log.error(msg, th);
		}
	}
	
	public static boolean hasMeasurements() {
		return MeasurementsWrapper.hasMeasurements();
	}
	
	public static void beginMeasure(String text) {
		measureNow("begin." + text);
	}

	public static void endMeasure(String text) {
		measureNow("end." + text);
	}

	private static void measureNow(String text) {
		MeasurementsWrapper.measureNow("CameraHTTP", text);
	}
	
}
