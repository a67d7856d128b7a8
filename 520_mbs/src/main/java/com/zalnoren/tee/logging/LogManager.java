package com.zalnoren.tee.logging;

import java.io.PrintStream;

/**
 * The log of the test execution environment: messages go to the standard error stream. Debug
 * messages are written only while the system property tee.debug is true; information (such as the
 * results of a run), warnings and errors always.
 */
public class LogManager {

	/**
	 * Read on every call, so setting tee.debug while running takes effect at the next debug
	 * message; unset or any value other than "true" (case ignored) means off.
	 */
	public static boolean isDebugEnabled() {
		return Boolean.getBoolean("tee.debug");
	}

	public static void debug(String message) {
		debug(message, null);
	}

	public static void debug(String message, Throwable thrown) {
		if (isDebugEnabled()) {
			print("DEBUG", message, thrown);
		}
	}

	public static void info(String message) {
		print("INFO", message, null);
	}

	/**
	 * Always true: warnings and errors are never filtered.
	 */
	public static boolean isWarnEnabled() {
		return true;
	}

	public static void warn(String message) {
		print("WARN", message, null);
	}

	public static boolean isErrorEnabled() {
		return true;
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(String message, Throwable thrown) {
		print("ERROR", message, thrown);
	}

	/**
	 * Each message is one line starting "[TEE] LEVEL: ", with the stack trace after it when one is
	 * given.
	 */
	private static void print(String level, String message, Throwable thrown) {
		PrintStream err = System.err;
		err.println("[TEE] " + level + ": " + message);
		if (thrown != null) {
			thrown.printStackTrace(err);
		}
	}
}
