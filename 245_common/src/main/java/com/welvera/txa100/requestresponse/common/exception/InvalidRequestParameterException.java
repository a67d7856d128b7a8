package com.welvera.txa100.requestresponse.common.exception;

/*
 * Exception thrown when a problem is encountered in a Request
 */
public class InvalidRequestParameterException extends RuntimeException {
    private static final long serialVersionUID = 2141592752449606461L;

    /**
     * Unchecked, so callers need not declare it; the message is the only detail carried.
     */
    public InvalidRequestParameterException(String message) {
        super(message);
    }
}
