package com.welvera.knxng.domovea.communication.exception;

/**
 * Domovea communication exception.
 * 
 *
 */
public class DomoveaCommunicationException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible as long as the fields do not change.
	 */
	private static final long serialVersionUID = 7615096965189040205L;

	/**
	 * Constructor method.
	 * 
	 * @param message exception message
	 */
	public DomoveaCommunicationException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param exception Exception instance
	 */
	public DomoveaCommunicationException(Exception exception) {
		// Wraps the cause, so its stack trace is kept and the message comes from the cause.
		super(exception);
	}
}
