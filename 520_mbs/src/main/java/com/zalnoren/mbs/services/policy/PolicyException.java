package com.zalnoren.mbs.services.policy;

/**
 * Error of the policy admin. The code tells what went wrong: 0 a badly encoded function or
 * identity, 1 an unknown function or identity provider type, 2 an id that already exists, 3 a
 * storage failure.
 */
public class PolicyException extends Exception {

	/**
	 * The constructor does not check the code, so only the documented values 0 to 3 should be
	 * passed.
	 */
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * @param errorCode the error code
	 * @param message the message
	 * @param cause the cause, or null
	 */
	public PolicyException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
