package com.welvera.easy.common.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Lets an exception carry a second ExceptionCode naming the exception that caused it, alongside
 * its own code.
 */
public interface ExceptionCodeCause {
	/**
	 * Sets the causeExceptionCode attribute of the ExceptionCode object
	 *
	 * @param causeExceptionCode
	 * exceptionCode describing the exception which is cause of this exception.
	 */
	void setCauseExceptionCode(ExceptionCode causeExceptionCode);
	/**
	 * Gets the causeExceptionCode exception describing the cause of this one.
	 *
	 * @return causeExceptionCode exception describing the cause of this one
	 */
	ExceptionCode getCauseExceptionCode();
}
