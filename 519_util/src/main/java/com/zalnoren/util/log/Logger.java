package com.zalnoren.util.log;

/**
 * A platform logger: takes log entries and hands each one to {@link #entry(LogEntry)}, which
 * subclasses implement to write or pass it on. The levels are those of the OSGi Log Service
 * (1 error, 2 warning, 3 info, 4 debug); debug entries are dropped unless debug is on.
 */
public abstract class Logger {

	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	/**
	 * Volatile, so a change made by setDebugOn is seen by threads that log without a lock.
	 */
	private volatile boolean debugOn;

	/**
	 * @param debugOn whether debug entries are logged
	 */
	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	/**
	 * Logs an entry.
	 *
	 * @param level the level
	 * @param time the time in milliseconds since the epoch
	 * @param moduleId the id of the logging module (bundle), 0 if not known
	 * @param message the message
	 * @param throwable the exception, or null
	 */
	public void log(int level, long time, long moduleId, String message, Throwable throwable) {
		// Any level of 4 or above counts as debug and is dropped while debug is off. Levels below
		// 1 always pass.
		if (level >= DEBUG && !debugOn) {
			return;
		}
		// Runs on the caller's thread; subclasses do their own locking.
		entry(new LogEntry(level, time, moduleId, message, throwable));
	}

	public void error(long moduleId, String message, Throwable throwable) {
		// The time is taken at the call, so buffered or delayed entries keep the time they were
		// logged.
		log(ERROR, System.currentTimeMillis(), moduleId, message, throwable);
	}

	public void warning(long moduleId, String message, Throwable throwable) {
		log(WARNING, System.currentTimeMillis(), moduleId, message, throwable);
	}

	public void info(long moduleId, String message, Throwable throwable) {
		log(INFO, System.currentTimeMillis(), moduleId, message, throwable);
	}

	public void debug(long moduleId, String message, Throwable throwable) {
		log(DEBUG, System.currentTimeMillis(), moduleId, message, throwable);
	}

	/**
	 * Releases what the logger holds; does nothing here.
	 */
	public void close() {
	}

	/**
	 * Writes or passes on one entry.
	 *
	 * @param entry the entry
	 */
	protected abstract void entry(LogEntry entry);
}
