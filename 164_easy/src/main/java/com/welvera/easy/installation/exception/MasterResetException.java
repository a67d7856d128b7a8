/*
 * Checked exception for master reset failures, with a message and an optional cause; unlike the
 * discovery exceptions it carries no code.
 */
package com.welvera.easy.installation.exception;

public class MasterResetException extends Exception {

	private static final long serialVersionUID = 3096008307580709029L;

	public MasterResetException(String message, Throwable cause) {
		super(message, cause);
	}

	public MasterResetException(String message) {
		super(message);
	}

}
