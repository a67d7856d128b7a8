package com.zalnoren.mbs.services.notification;

/**
 * Thrown when a notification cannot be sent.
 */
public class NotificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public NotificationException(String message) {
		// Carries only a message; there is no constructor that takes a cause.
		super(message);
	}
}
