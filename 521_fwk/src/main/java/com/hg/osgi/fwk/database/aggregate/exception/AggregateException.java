package com.hg.osgi.fwk.database.aggregate.exception;

/**
 * Thrown when an aggregator or one of its period aggregates cannot be created, computed or stored.
 */
public class AggregateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Also the base of InvalidTypeAggregateException, so catching this catches both.
	 */
	public AggregateException(String message) {
		super(message);
	}

	public AggregateException(String message, Throwable cause) {
		super(message, cause);
	}
}
