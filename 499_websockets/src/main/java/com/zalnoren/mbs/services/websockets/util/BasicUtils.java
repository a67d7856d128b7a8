package com.zalnoren.mbs.services.websockets.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the websockets parts.
 */
public final class BasicUtils {

	private BasicUtils() {
	}

	/** The stack trace of the given throwable as text, as printStackTrace would print it. */
	public static String getStackTrace(final Throwable t) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// A null t throws NullPointerException. The text includes the cause chain, as
		// printStackTrace prints it.
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
