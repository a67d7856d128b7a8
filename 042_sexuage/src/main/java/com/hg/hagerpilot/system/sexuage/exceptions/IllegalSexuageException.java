package com.hg.hagerpilot.system.sexuage.exceptions;

/**
 * Exception thrown if a sexuage is invalid for a operation requested
 *
 */
public class IllegalSexuageException extends Exception {

	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -1873393798349290634L;

	public IllegalSexuageException() {
	}

	public IllegalSexuageException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalSexuageException(String message) {
		super(message);
	}

	public IllegalSexuageException(Throwable cause) {
		super(cause);
	}

}
