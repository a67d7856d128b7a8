package com.zalnoren.mbs.services.cameras;

/**
 * Thrown when a camera operation cannot be performed; carries an error code that tells the kind of
 * failure (for example whether the camera is offline or has no driver).
 */
public class CameraException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Tells the kind of failure; the message only describes it, so callers should tell failures
	 * apart by code.
	 */
	private final int code;

	/**
	 * @param message the description of the failure
	 * @param code the error code
	 * @param cause the failure that caused this one, or null
	 */
	public CameraException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @return the error code
	 */
	public int getCode() {
		return code;
	}
}
