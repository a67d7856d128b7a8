/*
 * Lists the ExceptionCode values that request/response errors such as RequestResponseException
 * carry; UNKNOWN_ERROR is the default its cause-only constructor uses.
 */
package com.welvera.txa100.requestresponse.common.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/*
 * Enumeration for ExceptionCode TXA100 Service
 */
public enum RequestResponseExceptionCode implements ExceptionCode {
    NO_REQUEST,
    REQUEST_NOT_SUPPORTED,
    UNKNOWN_ERROR,
	FULL_REQUEST_QUEUE,
	CANCEL_REQUEST_ERROR,
	NO_KNX,
	SERVICE_ERROR,
	REQUEST_ERROR,
	RESPONSE_NOT_RECEIVED
}
