/*
 * Carries a KnxCommunicationExceptionCode alongside the message, letting callers branch on the
 * kind of failure instead of parsing text.
 */
package com.welvera.txa100.knx.communication.communicator;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

public class KnxCommunicatorException extends AbstractKnxException {
	private static final long serialVersionUID = 5582222027178755656L;

	/**
	 * Set once by either constructor and never changed; neither constructor checks it, so it is
	 * null if a caller passes null.
	 */
	private final KnxCommunicationExceptionCode exceptionCode;

	public KnxCommunicationExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	/**
	 * Keeps the underlying cause for chaining; the other constructor records no cause.
	 */
	public KnxCommunicatorException(String message, Throwable cause,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public KnxCommunicatorException(String message,
			KnxCommunicationExceptionCode exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

}
