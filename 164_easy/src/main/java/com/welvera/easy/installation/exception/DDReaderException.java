/*
 * Discovery exception that carries whatever ExceptionCode the caller passes, with a message and an
 * optional cause; getExceptionCode returns that code unchanged.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class DDReaderException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 4872354516437449141L;
	/**
	 * Set once at construction and never changed afterwards.
	 */
	private final ExceptionCode exceptionCode;

	public DDReaderException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public DDReaderException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
