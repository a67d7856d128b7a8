/*
 * Discovery exception for serial-number discovery whose constructors accept only a
 * SerialNumberDiscoveryExceptionCode, returned through the general ExceptionCode type; it may be
 * built from a message, a cause or both.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class SNDiscoveryException extends AbstractDiscoveryException {

	private static final long serialVersionUID = 5064024893420129161L;
	/**
	 * The narrower field type limits this exception to serial-number discovery codes.
	 */
	private final SerialNumberDiscoveryExceptionCode exceptionCode;

	public SNDiscoveryException(String message, SerialNumberDiscoveryExceptionCode code) {
		super(message);
		exceptionCode = code;
	}

	public SNDiscoveryException(Throwable cause, SerialNumberDiscoveryExceptionCode code) {
		super(cause);
		exceptionCode = code;
	}

	public SNDiscoveryException(String message, Throwable cause, SerialNumberDiscoveryExceptionCode code) {
		super(message, cause);
		exceptionCode = code;
	}

	@Override
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

}
