/*
 * A checked exception, so callers must catch or declare it. Each of its five constructors passes
 * its arguments straight to Exception.
 */
package com.hg.osgi.fwk.services.datetime.exception;

/**
 * Error of the date/time manager: NTP, time zone, clock or date manipulation.
 */
public class DateTimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DateTimeException() {
		super();
	}

	public DateTimeException(final String message) {
		super(message);
	}

	public DateTimeException(final Throwable cause) {
		super(cause);
	}

	public DateTimeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throwable reads these flags: false for enableSuppression drops added suppressed exceptions,
	 * and false for writableStackTrace skips capturing the stack trace.
	 */
	public DateTimeException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
