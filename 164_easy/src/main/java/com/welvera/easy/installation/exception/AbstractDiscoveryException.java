/*
 * Checked base exception for discovery failures; it offers the four usual Exception constructors
 * and requires each subclass to report an ExceptionCode that classifies the failure.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public abstract class AbstractDiscoveryException extends Exception {
	private static final long serialVersionUID = 3499014215152295318L;

	public AbstractDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

	public AbstractDiscoveryException(String message) {
		super(message);
	}

	public AbstractDiscoveryException(Throwable cause) {
		super(cause);
	}

	public AbstractDiscoveryException() {
		super();
	}

	/**
	 * Each subclass decides where the code comes from.
	 */
	public abstract ExceptionCode getExceptionCode();

}
