package com.welvera.easy.link.exception;

import com.welvera.easy.common.exception.ExceptionCodeCause;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * An enum constant exists once per JVM, so the cause code set here is shared by every caller using
 * the same constant. Access is synchronized, but a later set still overwrites an earlier one.
 */
public enum GroupLinkExceptionCode implements ExceptionCode, ExceptionCodeCause {

	GROUPLINK_EXISTS, GROUPLINK_NOT_FOUND, GROUPLINK_NOT_ADDED, VALIDATION_ERROR, PERSISTANCE_ERROR,
	GROUPLINK_NOT_REMOVED, COULD_NOT_ADD_GROUP_ADDRESS, COULD_NOT_READ_GROUP_ADDRESS, BAD_ARGUMENT,
	COULD_NOT_GET_INDIVIDUAL_ADDRESS, COULD_NOT_GET_GROUP_ADDRESS, UPDATE_EVENT_NOT_RECEIVED,
	COULD_NOT_DELETE_GROUP_ADDRESS, COULD_NOT_FIND_SERVICE_REFERENCE, PRODUCT_IS_FULL, COUPLER_ERROR,
	TRANSLATED_GROUPADDRESS_ERROR;

	/** The exception code. */
	private ExceptionCode exceptionCode;

	/**
	 * Sets the cause exception code.
	 *
	 * @param e
	 *            the new cause exception code
	 */
	@Override
	public synchronized void setCauseExceptionCode(ExceptionCode e) {
		this.exceptionCode = e;
	}

	/**
	 * Gets the cause exception code.
	 *
	 * @return the cause exception code
	 */
	@Override
	public synchronized ExceptionCode getCauseExceptionCode() {
		return this.exceptionCode;
	}

}
