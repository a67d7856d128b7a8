package com.zalnoren.mbs.services.iconnection;

/**
 * Thrown when a session cannot be created, opened or closed.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * There are only message constructors, so every SessionException carries a text.
	 */
	public SessionException(String message) {
		super(message);
	}

	public SessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
