package com.zalnoren.mbs.services.log.spi;

import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

/**
 * A default logging entry, used to create and handle logs in MBS Logging API.
 * It stores the data that are passed to a logging service.
 */
public class Entry implements LogEntry {

	/**
	 * Shared across all entries so every Entry gets a distinct, increasing counter, starting at 0.
	 */
	private static final AtomicLong GLOBAL_COUNTER = new AtomicLong(0);

	protected long counter;
	protected Bundle bundle;
	protected final ServiceReference reference;
	protected final int level;
	protected final String message;
	protected final Throwable exception;
	protected long time;
	protected final String loggerName;

	private boolean isLevelEnabled;

	/**
	 * Level is treated as enabled when not given.
	 */
	public Entry(String loggerName, Bundle bundle, ServiceReference reference, int level, String message,
			Throwable exception) {
		this(loggerName, bundle, reference, level, message, exception, true);
	}

	public Entry(String loggerName, Bundle bundle, ServiceReference reference, int level, String message,
			Throwable exception, boolean levelEnabled) {
		this.loggerName = loggerName;
		// Time is taken at construction; setTimestamp can override it later.
		time = System.currentTimeMillis();
		this.bundle = bundle;
		this.reference = reference;
		this.level = level;
		this.message = message;
		this.exception = exception;
		isLevelEnabled = levelEnabled;
		// getAndIncrement is atomic, so concurrent constructions never get the same counter; the
		// value follows creation order, not timestamp order.
		counter = GLOBAL_COUNTER.getAndIncrement();
	}

	/**
	 * Allows replacing the creation time, for example with an entry's original timestamp.
	 */
	public void setTimestamp(long time) {
		this.time = time;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ServiceReference getServiceReference() {
		return reference;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	public long getTime() {
		return time;
	}

	/**
	 * @return the name of the logger
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * @return whether the level of the log entry is enabled for the logger name.
	 */
	public boolean isLevelEnabled() {
		return isLevelEnabled;
	}

	/**
	 * @return the counter of this {@code LogEntry} incremented for each log
	 *         entry created
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * Counter, reference and enabled flag are left out of the text form.
	 */
	@Override
	public String toString() {
		return "Entry [loggerName=" + loggerName + ", level=" + level + ", time=" + time + ", message=" + message
				+ ", exception=" + exception + ", bundle=" + bundle + ']';
	}

}
