package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.util.ref.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.osgi.framework.BundleContext;

/**
 * A helper tool for easy log invocations, when the Logging service is started or dumping to the
 * standard outputs (System.out or System.err).
 */
abstract class LogUtil {

	/**
	 * The flag indicates that a debug info must be produced.
	 */
	public static boolean DEBUG;

	/**
	 * The prefix in front of every log message for category recognizing.
	 */
	private static final String LOG_PREFIX = "[Panasonic Driver] ";

	/**
	 * The reference to the active logger, which writes the info to the Logging service.
	 */
	private static Log logger;

	private LogUtil() {
	}

	/**
	 * Starts the util. Must be invoked when the bundle is started. The log level is set at this
	 * unique moment with the current context, but not dynamically!
	 * 
	 * @param bc
	 */
	public static void start(BundleContext bc) {
		// Replaces any earlier logger without closing it, so start() is expected once per stop().
		logger = new Log(bc);
		// level 4 is the debug level
		DEBUG = logger.getLogLevel() >= 4;
	}

	/**
	 * Stops the util. Must be invoked when the bundle is stopped.
	 */
	public static void stop() {
		// Safe to call twice or before start(); later log calls then fall back to the standard
		// streams.
		if (null != logger) {
			logger.close();
			logger = null;
		}
	}

	/**
	 * Logs a message with DEBUG level.
	 * 
	 * @param message
	 *            A single message to dump
	 * @param cause
	 *            The error/cause to dump
	 */
	public static void DEBUG(String message, Throwable cause) {
		// Reads the field once so a concurrent stop() nulling it cannot cause a
		// NullPointerException between the check and the call.
		Log localLogger = logger;
		if (null != localLogger) {
			localLogger.debug(message, cause);
		} else {
			// fallback to std output
			System.out.println(getDumpMessage(message, cause));
		}
	}

	/**
	 * Logs a message with WARNING level.
	 * 
	 * @param message
	 *            A single message to dump
	 * @param cause
	 *            The error/cause to dump
	 */
	public static void WARNING(String message, Throwable cause) {
		Log localLogger = logger;
		if (null != localLogger) {
			localLogger.warning(message, cause);
		} else {
			// fallback to std output
			System.err.println(getDumpMessage(message, cause));
		}
	}

	/**
	 * Logs a message with INFO level.
	 * 
	 * @param message
	 *            A single message to dump
	 */
	public static void INFO(String message) {
		Log localLogger = logger;
		if (null != localLogger) {
			localLogger.info(message);
		} else {
			// fallback to std output
			System.err.println(getDumpMessage(message, null));
		}
	}

	/**
	 * Logs a message with ERROR level.
	 * 
	 * @param message
	 *            A single message to dump
	 * @param cause
	 *            The error/cause to dump
	 */
	public static void ERROR(String message, Throwable cause) {
		Log localLogger = logger;
		if (null != localLogger) {
			localLogger.error(message, cause);
		} else {
			// fallback to std output
			System.err.println(getDumpMessage(message, cause));
		}
	}

	/**
	 * Returns the string representiation of the parameters.
	 * 
	 * @param message
	 * @param cause
	 */
	private static String getDumpMessage(String message, Throwable cause) {
		// Builds the prefixed message followed by the stack trace; with both arguments null the
		// result is an empty string.
		StringWriter stringWriter = new StringWriter();
		PrintWriter messagePrintWriter = new PrintWriter(stringWriter);

		if (null != message) {
			StringBuffer messageBuffer = new StringBuffer(LOG_PREFIX.length() + message.length());
			messageBuffer.append(LOG_PREFIX);
			messageBuffer.append(message);
			messagePrintWriter.println(messageBuffer.toString());
		}
		if (null != cause) {
			cause.printStackTrace(messagePrintWriter);
		}

		// Closing flushes the PrintWriter so the StringWriter holds the full text before it is
		// read.
		messagePrintWriter.close();
		return stringWriter.getBuffer().toString();
	}
}
