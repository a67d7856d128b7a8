package com.zalnoren.mbs.services.history;

/**
 * Thrown when the history cannot add, read, count or remove its entries or configurations.
 */
public class HistoryException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public HistoryException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the error that caused it
	 */
	public HistoryException(String message, Throwable cause) {
		// The cause stays reachable through getCause.
		super(message, cause);
	}
}
