package com.hg.osgi.fwk.database.aggregate.exception;

/**
 * Thrown when an aggregation strategy is given items of a type it cannot aggregate.
 */
public class InvalidTypeAggregateException extends AggregateException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; this class takes no cause.
	 */
	public InvalidTypeAggregateException(String message) {
		super(message);
	}
}
