/*
 * Exception kind for NTP failures, told apart only by its type from the sibling time zone and
 * utility exceptions, which have the same parent and constructors.
 */
package com.hg.osgi.fwk.services.datetime.exception;

/**
 * Custom error about Ntp, Timezone and Date manipulation.
 */
public class SysNtpException extends DateTimeException {

	public SysNtpException() {
		super();
	}

	public SysNtpException(final String message) {
		super(message);
	}

	public SysNtpException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Keeps the original failure as the cause, so its stack trace stays with the new message.
	 */
	public SysNtpException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SysNtpException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
