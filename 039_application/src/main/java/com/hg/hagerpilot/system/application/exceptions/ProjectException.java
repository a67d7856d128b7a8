/*
 * Unchecked exception that carries a message and a cause for failed project handling.
 */
package com.hg.hagerpilot.system.application.exceptions;

public class ProjectException extends RuntimeException {

	private static final long serialVersionUID = 5178122560552649032L;

	public ProjectException(String message, Throwable cause) {
		super(message, cause);
	}

}
