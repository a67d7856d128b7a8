/*
 * Discovery exception that carries any ExceptionCode the caller gives, with a message and an
 * optional cause; getExceptionCode returns that code unchanged.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class SerialNumberReaderException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 4872354516437449141L;
	/**
	 * Set once at construction and never changed afterwards.
	 */
	private final ExceptionCode exceptionCode;

	public SerialNumberReaderException(String message, ExceptionCode exceptionCode, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public SerialNumberReaderException(String message, ExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
