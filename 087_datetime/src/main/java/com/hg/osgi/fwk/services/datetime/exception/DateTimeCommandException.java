/*
 * Error type for date time command failures; because it extends DateTimeException, any handler for
 * that parent type also catches it.
 */
package com.hg.osgi.fwk.services.datetime.exception;

/**
 * Custom error raised by date time commands
 */
public class DateTimeCommandException extends DateTimeException {

	public DateTimeCommandException() {
		super();
	}

	public DateTimeCommandException(final String message) {
		super(message);
	}

	/**
	 * Wraps an underlying cause without giving a message of its own.
	 */
	public DateTimeCommandException(final Throwable cause) {
		super(cause);
	}

	public DateTimeCommandException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Forwards all four arguments unchanged to the parent constructor of the same shape.
	 */
	public DateTimeCommandException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
