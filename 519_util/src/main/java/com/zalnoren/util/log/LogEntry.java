package com.zalnoren.util.log;

/**
 * One entry given to a {@link Logger}.
 */
public class LogEntry {

	/** The level, one of the {@link Logger} level constants (the OSGi Log Service levels). */
	public final int level;

	/** The time of the entry, in milliseconds since the epoch. */
	public final long time;

	/** The id of the module (bundle) that logged the entry; 0 when not known. */
	public final long moduleId;

	/** The message. */
	public final String message;

	/** The exception logged with the message, or null. */
	public final Throwable throwable;

	/**
	 * All fields are final, so an entry never changes after construction and can be buffered or
	 * handed to other threads.
	 */
	public LogEntry(int level, long time, long moduleId, String message, Throwable throwable) {
		this.level = level;
		this.time = time;
		this.moduleId = moduleId;
		this.message = message;
		this.throwable = throwable;
	}
}
