package com.hg.osgi.fwk.database.measure.exception;

/**
 * Thrown when a measure is configured without a target.
 */
public class InvalidTargetException extends MeasureException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; there is no cause to chain.
	 */
	public InvalidTargetException(String message) {
		super(message);
	}
}
