/*
 * Discovery exception whose constructors accept only an RfExceptionCode, while getExceptionCode
 * still returns it as the general ExceptionCode type; it may be built from a message, a cause or
 * both.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class RfException extends AbstractDiscoveryException {

	private static final long serialVersionUID = -7047593643790870272L;
	/**
	 * The narrower field type is what limits this exception to RF codes.
	 */
	private final RfExceptionCode exceptionCode;

	public RfException(String message, RfExceptionCode code) {
		super(message);
		exceptionCode = code;
	}

	public RfException(Throwable cause, RfExceptionCode code) {
		super(cause);
		exceptionCode = code;
	}

	public RfException(String message, Throwable cause, RfExceptionCode code) {
		super(message, cause);
		exceptionCode = code;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
