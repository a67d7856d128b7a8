/*
 * Checked exception that wraps another exception as its cause, or carries none.
 */
package com.welvera.easy.common.exception;

public class RunnableException extends Exception {
	private static final long serialVersionUID = -437579948804341544L;

	public RunnableException(Exception e) {
		super(e);
	}

	public RunnableException() {
	}
}
