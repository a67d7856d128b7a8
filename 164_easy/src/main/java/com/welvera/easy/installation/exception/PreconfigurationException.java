/*
 * Discovery exception for preconfiguration failures that carries any ExceptionCode the caller
 * gives, with a message and an optional cause.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class PreconfigurationException extends AbstractDiscoveryException {

	private static final long serialVersionUID = -7485801737629564141L;
	/**
	 * Set once at construction and returned unchanged.
	 */
	private final ExceptionCode exceptionCode;

	public PreconfigurationException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public PreconfigurationException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
