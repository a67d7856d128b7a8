package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * Log wrapper for USB Host Service.
 */
public class Logger {
	private static boolean debug;
	private static boolean console;
	public static boolean debugOn = false;
	
	private static String MODULE = "[JavaxUsb]";

	private static Log log;
	
	/**
	 * Reads system properties once; the values go into static fields shared by all static logging
	 * methods.
	 */
	public Logger(BundleContext bc) {
		debug = Boolean.getBoolean("mbs.services.usb.debug");
		console = Boolean.getBoolean("mbs.services.usb.console");
		
		// Debug messages are produced when either debug or console output is enabled.
		debugOn = debug || console;
		
		log = new Log(bc);
		// Level 4 when debug is set, otherwise 2; the print level follows the console flag the
		// same way.
		log.setLogLevel(debug ? 4 : 2);
		log.setPrintLevel(console ? 4 : 2);
		log.setPrintOnConsole(console);
		log.setDebug(debug);
		
	}

	public void close() {
	  if ( log != null ) {
	    log.close();
	    log = null;
	  }
	}
	
	/**
	 * Logs debug level usb messages.
	 * @param msg Message content.
	 */
	public static void debug(String msg) {
	  if (debugOn) {
	    // Copied to a local because close may null the static field concurrently; when it is null,
	    // output falls back to the console.
	    Log l_log = log; 
	    if ( l_log != null ) {
	      l_log.debug(msg,null);
	    }
	    else {
	      System.out.println( MODULE + " [debug] msg: " + msg);
	    }
	  }
	}
	
	/**
	 * Logs info level usb messages.
	 * @param msg message content
	 */
	public static void info(String msg) {
	  Log l_log = log;
	  if ( l_log != null ) {
	    l_log.info(msg);
	  }
	  else {
	    System.out.println( MODULE + " [info] msg: " + msg);
	  }
	}
	
	/**
	 * Logs warning level usb messages.
	 * @param msg message content
	 * @param t exception, which occurred.
	 */
	public static void warning(String msg, Throwable t) {
	  Log l_log = log;
	  if ( l_log != null ) {
	    l_log.warning(msg, t);
	  }
	  else {
	    System.out.println( MODULE + " [warning] msg: " + msg);
	    if ( t != null ) {
	      t.printStackTrace();
	    }
	  }
	}
	
	/**
	 * Logs error level usb messages.
	 * @param msg message content
	 * @param t exception, which occurred.
	 */
	public static void error(String msg, Throwable t) {
	  Log l_log = log;
	  if ( l_log  != null ) {
	    l_log.error(msg, t);
	  }
	  else {
	    System.out.println( MODULE + " [error] msg: " + msg);
	    if ( t != null ) {
	      t.printStackTrace();
	    }
	  }
	}
}
