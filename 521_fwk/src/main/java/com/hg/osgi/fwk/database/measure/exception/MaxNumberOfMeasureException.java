package com.hg.osgi.fwk.database.measure.exception;

/**
 * Thrown when a measure is added while the maximum number of measures is reached.
 */
public class MaxNumberOfMeasureException extends MeasureException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; there is no cause to chain.
	 */
	public MaxNumberOfMeasureException(String message) {
		super(message);
	}
}
