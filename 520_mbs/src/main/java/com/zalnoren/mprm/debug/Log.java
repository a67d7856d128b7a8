package com.zalnoren.mprm.debug;

import java.io.PrintStream;

/**
 * The remote management agents' debug log: messages go to the standard error stream, tagged with
 * the agent's category.
 */
public class Log {

	/** Logs an error of <code>category</code>: the throwable and its stack trace. */
	public static void error(String category, Throwable t) {
		// Read once, so the message and the stack trace go to the same stream.
		PrintStream err = System.err;
		err.println("[" + category + "] ERROR: " + t);
		t.printStackTrace(err);
	}
}
