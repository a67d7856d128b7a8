/*
 * Unchecked exception with a message and cause; the manager wraps push failures in it.
 */
package com.ge.dspmicro.webconsole.techconsole;

public class TechConsoleException extends RuntimeException {
	private static final long serialVersionUID = -7317223078462292124L;

	public TechConsoleException(String message, Throwable cause) {
		super(message, cause);
	}

}
