package com.ge.dspmicro.device.api;

/**
 * The Class PredixCloudIdentityException.
 */
public class PredixCloudIdentityException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new predix cloud identity exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public PredixCloudIdentityException(String message, Throwable cause) {
		// Keeps the underlying failure as the cause so its stack trace reaches the log.
		super(message, cause);
	}

	/**
	 * Instantiates a new predix cloud identity exception.
	 *
	 * @param message the message
	 */
	public PredixCloudIdentityException(String message) {
		// For failures with no underlying exception.
		super(message);
	}

}
