package com.zalnoren.mbs.services.websockets.exceptions;

/**
 * An exception thrown when the websockets server cannot carry on with a request or its setup.
 */
public class ServerException extends RuntimeException {

	/**
	 * Being unchecked, it need not be declared by the methods that throw it.
	 */
	private static final long serialVersionUID = 1L;

	public ServerException(final String message) {
		super(message);
	}

	public ServerException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ServerException(final Throwable cause) {
		super(cause);
	}
}
