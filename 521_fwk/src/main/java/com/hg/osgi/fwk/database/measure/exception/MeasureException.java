package com.hg.osgi.fwk.database.measure.exception;

/**
 * Thrown when a measure cannot be created, read, changed or stored.
 */
public class MeasureException extends Exception {

	private static final long serialVersionUID = 1L;

	public MeasureException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause, so its stack trace is not lost.
	 */
	public MeasureException(String message, Throwable cause) {
		super(message, cause);
	}
}
