package com.welvera.easy.dao.coupler.exception;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

/**
 * Carries a KnxCommunicationExceptionCode alongside the message so callers can branch on the
 * communication failure kind rather than parse text.
 */
public class KnxCouplerException extends AbstractKnxException {

	private static final long serialVersionUID = 4337954307762759728L;

	/**
	 * Final and set by every constructor; it may still be null if a caller passes null.
	 */
	private final KnxCommunicationExceptionCode exceptionCode;

	public KnxCommunicationExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.
	 * <p>
	 * Note that the detail message associated with {@code cause} is <i>not</i>
	 * automatically incorporated into this exception's detail message.
	 *
	 * @param message the detail message (which is saved for later retrieval by
	 *            the {@link #getMessage()} method).
	 * @param cause the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 * @param exceptionCode the {@link KnxCommunicationExceptionCode}
	 *            defining the exception context.
	 */
	public KnxCouplerException(String message, Throwable cause, KnxCommunicationExceptionCode exceptionCode) {
		// The cause's own message is not merged into this one, so callers wanting both must build
		// the text themselves.
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	/**
	 * Constructs a new exception with the specified detail message. The
	 * cause is not initialized, and may subsequently be initialized by a call
	 * to {@link #initCause}.
	 *
	 * @param message the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 * @param exceptionCode the {@link KnxCommunicationExceptionCode}
	 *            defining the exception context.
	 */
	public KnxCouplerException(String message, KnxCommunicationExceptionCode exceptionCode) {
		// No cause is set here; initCause may still be called once afterwards.
		super(message);
		this.exceptionCode = exceptionCode;
	}

}
