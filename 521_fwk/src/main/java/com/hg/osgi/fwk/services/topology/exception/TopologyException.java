package com.hg.osgi.fwk.services.topology.exception;

/**
 * Exception of the topology (locations) services, with its code.
 */
public class TopologyException extends Exception {

	/**
	 * Fixed serial version, so serialized instances stay readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Lets callers tell the failure apart without parsing the message. Every constructor sets it,
	 * possibly to null.
	 */
	private final TopologyExceptionCode exceptionCode;

	/**
	 * @param message the description of the cause
	 * @param code the exception code
	 */
	public TopologyException(final String message, final TopologyExceptionCode code) {
		super(message);
		this.exceptionCode = code;
	}

	/**
	 * @param cause the Throwable that caused this
	 * @param code the exception code
	 */
	public TopologyException(final Throwable cause, final TopologyExceptionCode code) {
		super(cause);
		this.exceptionCode = code;
	}

	/**
	 * @param message the description of the cause
	 * @param cause the Throwable that caused this
	 * @param code the exception code
	 */
	public TopologyException(final String message, final Throwable cause, final TopologyExceptionCode code) {
		super(message, cause);
		this.exceptionCode = code;
	}

	/**
	 * @return the exception code
	 */
	public TopologyExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
