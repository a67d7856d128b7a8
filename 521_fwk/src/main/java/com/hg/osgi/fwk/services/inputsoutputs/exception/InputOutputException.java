package com.hg.osgi.fwk.services.inputsoutputs.exception;

/**
 * Exception of the inputs/outputs manager, with an optional code.
 */
public class InputOutputException extends Exception {

	private static final long serialVersionUID = 1L;

	private final InputOutputExceptionCode exceptionCode;

	/**
	 * @param message the description of the cause
	 */
	public InputOutputException(final String message) {
		super(message);
		// With no code given, getExceptionCode returns null, so a caller cannot rely on a code
		// being set.
		this.exceptionCode = null;
	}

	/**
	 * @param message the description of the cause
	 * @param cause the Throwable that caused this
	 */
	public InputOutputException(final String message, final Throwable cause) {
		super(message, cause);
		// The cause is kept but no code is set.
		this.exceptionCode = null;
	}

	/**
	 * @param message the description of the cause
	 * @param code the exception code
	 */
	public InputOutputException(final String message, final InputOutputExceptionCode code) {
		super(message);
		// A coded exception carries no cause.
		this.exceptionCode = code;
	}

	/**
	 * @return the exception code, or null when none was given
	 */
	public InputOutputExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
