package com.zalnoren.mbs.services.knx;

/**
 * Unchecked exception of the KNX stack: the requested operation is not supported.
 */
public class NotSupportedException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public NotSupportedException(String message) {
		super(message);
	}
}
