/*
 * Checked exception for configuration failures that carries an ExceptionCode beside the usual
 * message and cause, so callers can branch on the code.
 */
package com.hg.osgi.fwk.persistence.service.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Exception thrown in case of an error in the configuration.
 * <p>
 * 
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -1862515941138000657L;

	/**
	 * Set once by each constructor; the no-argument constructor leaves it null, so
	 * getExceptionCode can return null.
	 */
	private final ExceptionCode exceptionCode;

	public ConfigurationException() {
		super();
		this.exceptionCode = null;
	}

	public ConfigurationException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public ConfigurationException(Throwable cause, ExceptionCode exceptionCode) {
		super(cause);
		this.exceptionCode = exceptionCode;
	}

	public ConfigurationException(String message, Throwable cause, ExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
