package com.zalnoren.mbs.services.knx;

/**
 * Unchecked exception of the KNX stack: a received frame or structure is incomplete or invalid.
 */
public class IllegalFrameException extends RuntimeException {

	/**
	 * Unchecked, so parsing code can throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public IllegalFrameException(String message) {
		super(message);
	}
}
