/*
 * Checked exception for a failed group address read, carrying a message and optionally its cause.
 */
package com.welvera.easy.link.exception;

public class ReadGroupAddressException extends Exception {

	private static final long serialVersionUID = 2894055403275930583L;

	public ReadGroupAddressException(String message) {
		super(message);
	}

	public ReadGroupAddressException(String message, Throwable e) {
		super(message, e);
	}
}
