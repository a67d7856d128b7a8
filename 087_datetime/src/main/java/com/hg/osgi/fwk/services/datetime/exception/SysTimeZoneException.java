/*
 * Exception kind for time zone failures; the constructors only pass their arguments on to
 * DateTimeException, so the type alone identifies the error.
 */
package com.hg.osgi.fwk.services.datetime.exception;

/**
 * Custom error about Ntp, Timezone and Date manipulation.
 */
public class SysTimeZoneException extends DateTimeException {

	public SysTimeZoneException() {
		super();
	}

	public SysTimeZoneException(final String message) {
		super(message);
	}

	public SysTimeZoneException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Keeps the original failure as the cause, so its stack trace stays with the new message.
	 */
	public SysTimeZoneException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SysTimeZoneException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
