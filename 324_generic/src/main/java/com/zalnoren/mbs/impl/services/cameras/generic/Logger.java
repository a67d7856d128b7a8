package com.zalnoren.mbs.impl.services.cameras.generic;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * This class is for providing trace information to the user.
 *
 */
public class Logger {
	
	
	static Log log;
	
	public Logger(BundleContext bc) {		
		log = new Log(bc);
	}

	/**
	 * Clears the static Log so later calls do nothing until a new Logger is constructed.
	 */
	public static void close() {
		if (log != null){
			log.close();
			log = null;
		}
	}
	
	/**
	 * A check if the trace level is DEBUG.
	 * Use this check to avoid constructing a message for a disabled trace call!
	 * @return true if current trace level is DEBUG
	 * */
	public static boolean isDebugOn(){
		// Level 4 and above counts as debug; before start or after close every call is a no-op.
		if (log != null){
			return log.getLogLevel() >= 4;
		}
		return false;
	}
	
	/**
	 * print debug message
	 * @param message
	 * */
	public static void debug(String message){
		if (log != null){
			log.debug(message, null);
		}
	}
	
	/**
	 * print info message
	 * @param message
	 * */
	public static void info(String message){
		if (log != null){
			log.info(message);
		}
	}
	
	/**
	 * print warining message
	 * @param message
	 * */
	public static void warining(String message){
		if (log != null){
			log.warning(message, null);
		}
	}
	
	/**
	 * print error message
	 * @param message
	 * @param throwable
	 * */
	public static void error(String message, Throwable throwable){
		if (log != null){
			log.error(message, throwable);
		}
	}
}
