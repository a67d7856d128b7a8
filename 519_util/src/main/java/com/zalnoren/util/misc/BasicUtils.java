package com.zalnoren.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers of general use.
 */
public final class BasicUtils {

	private BasicUtils() {
	}

	/**
	 * Returns the stack trace of the throwable as printed by <code>printStackTrace</code>.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// The print writer is flushed before the string writer is read, so no printed text is left
		// behind.
		pw.flush();
		return sw.toString();
	}
}
