/*
 * Codes that classify RF failures and that an RfException can carry.
 */
package com.welvera.easy.installation.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * @see ExceptionCode
 */
public enum RfExceptionCode implements ExceptionCode {
	UNKNOWN_ERROR, ADDRESS_ALREADY_USED, NO_FREE_ADDRESS, MEDIA_ERROR, NO_COUPLER, CHECK_FAILED, COUPLER_ERROR, MORE_THAN_ONE_CODEPIN_DETECTED_ERROR;
}
