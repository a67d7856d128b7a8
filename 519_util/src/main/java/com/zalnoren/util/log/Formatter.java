package com.zalnoren.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns a log entry into the text written by the console and file loggers:
 * {@code yyyy-MM-dd HH:mm:ss.SSS LEVEL [moduleId] message}, followed by the stack trace of the
 * exception if there is one. Subclasses (with a public no-argument constructor) give other layouts.
 */
public class Formatter {

	/**
	 * Indexed by level number. Index 0 and out-of-range levels print UNKNOWN.
	 */
	private static final String[] LEVELS = {"UNKNOWN", "ERROR", "WARNING", "INFO", "DEBUG"};

	/**
	 * @param entry the entry
	 * @return the text of the entry, without a final line separator
	 */
	public String format(LogEntry entry) {
		StringBuilder buf = new StringBuilder(64 + (entry.message == null ? 0 : entry.message.length()));
		// A new SimpleDateFormat is made per call because instances are not thread-safe, and
		// loggers format on many threads.
		buf.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(entry.time)));
		buf.append(' ').append(entry.level >= 0 && entry.level < LEVELS.length ? LEVELS[entry.level] : LEVELS[0]);
		buf.append(" [").append(entry.moduleId).append("] ");
		// A null message is appended as "null".
		buf.append(entry.message);
		if (entry.throwable != null) {
			StringWriter trace = new StringWriter();
			PrintWriter writer = new PrintWriter(trace);
			entry.throwable.printStackTrace(writer);
			writer.flush();
			buf.append(System.getProperty("line.separator", "\n"));
			int end = trace.getBuffer().length();
			// Trailing whitespace, including the line end printStackTrace leaves, is trimmed so
			// the text ends without a separator.
			while (end > 0 && Character.isWhitespace(trace.getBuffer().charAt(end - 1))) {
				end--;
			}
			buf.append(trace.getBuffer(), 0, end);
		}
		return buf.toString();
	}
}
