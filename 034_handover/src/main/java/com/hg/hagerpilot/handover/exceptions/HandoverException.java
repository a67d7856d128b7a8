/*
 * A checked exception that carries two codes besides its message or cause: a HandoverExceptionCode
 * status category and an integer error code. Each of the three constructors stores both codes
 * exactly as passed, and the getters return them.
 */
package com.hg.hagerpilot.handover.exceptions;

import com.hg.hagerpilot.handover.enums.HandoverExceptionCode;

public class HandoverException extends Exception {

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 5178560660552649032L;
    
    private final HandoverExceptionCode statusCode;
    
    /**
     * No range check is made, so any int, including zero or a negative, is kept as given.
     */
    private final int errorCode;

    public HandoverException(final HandoverExceptionCode statusCode, final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
    
    public HandoverException(final HandoverExceptionCode statusCode, final int errorCode, final String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
    
    public HandoverException(final HandoverExceptionCode statusCode, final int errorCode, final Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
    
    /**
     * @return the statusCode
     */
    public HandoverExceptionCode getStatusCode() {
        // A constructor may store a null status, so this falls back to EXCEPTION (500) and callers
        // never see null.
        return statusCode != null ? statusCode : HandoverExceptionCode.EXCEPTION;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

}
