package com.welvera.easy.link.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Carries an ExceptionCode, normally a GroupLinkExceptionCode, so callers can branch on the code
 * instead of on the message text.
 */
public class GroupLinkException extends EntityException {

	/** Serial version uid. */
	private static final long serialVersionUID = -7385871049705217634L;

	/**
	 * Instantiates a new group link exception.
	 *
	 * @param message
	 *            the message
	 * @param exceptionCode
	 *            the exception code
	 */
	public GroupLinkException(String message, ExceptionCode exceptionCode) {
		super(message, exceptionCode);
	}

	/**
	 * Instantiates a new group link exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 * @param exceptionCode
	 *            the exception code
	 */
	public GroupLinkException(String message, Throwable cause, ExceptionCode exceptionCode) {
		super(message, cause, exceptionCode);
	}

	/**
	 * Instantiates a new group link exception.
	 *
	 * @param cause
	 *            the cause
	 * @param exceptionCode
	 *            the exception code
	 */
	public GroupLinkException(Throwable cause, ExceptionCode exceptionCode) {
		super(cause, exceptionCode);
	}

}
