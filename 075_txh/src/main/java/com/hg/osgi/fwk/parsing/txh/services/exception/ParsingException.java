package com.hg.osgi.fwk.parsing.txh.services.exception;

/**
 * Thrown when a TXH file cannot be read or its content does not follow the expected layout.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, such as a read failure, for the stack trace.
	 */
	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
