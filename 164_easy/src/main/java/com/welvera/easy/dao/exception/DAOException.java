/*
 * Checked exception for the data-access layer that carries an ExceptionCode next to the usual
 * message and cause, so callers can act on the code and not on the text.
 */
package com.welvera.easy.dao.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class DAOException extends Exception {

	private static final long serialVersionUID = 240127873595329354L;
	private final ExceptionCode exceptionCode;

	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	public DAOException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public DAOException(String message, Throwable cause, ExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	/**
	 * The message is taken from the cause, as with Throwable(Throwable).
	 */
	public DAOException(Throwable cause, ExceptionCode exceptionCode) {
		super(cause);
		this.exceptionCode = exceptionCode;
	}

}
