package com.hg.osgi.fwk.cloud.messaging.exception;

/**
 * Error while sending messages to the cloud, with its error code (see CloudMessagingErrorCode).
 */
public class CloudMessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Final: set once by the constructors and never changed.
	 */
	private final int errorCode;

	/**
	 * @param errorCode the error code
	 */
	public CloudMessagingException(int errorCode) {
		// The default message carries the code: code 5 gives "Cloud messaging error 5".
		this("Cloud messaging error " + errorCode, errorCode);
	}

	/**
	 * @param message the error message
	 * @param errorCode the error code
	 */
	public CloudMessagingException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
