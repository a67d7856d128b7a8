/*
 * Wraps request/response failures in the framework's EntityException so each one carries an
 * ExceptionCode; the constructors pass message, cause and code straight to the superclass.
 */
package com.welvera.txa100.requestresponse.common.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/*
 * Exception thrown when an RequestResponse problem is encountered
 */
public class RequestResponseException extends EntityException {
    private static final long serialVersionUID = 2755037824409163348L;

    public RequestResponseException(String message, Throwable cause, ExceptionCode code) {
        super(message, cause, code);
    }

    public RequestResponseException(String message, ExceptionCode code) {
        super(message, code);
    }

    public RequestResponseException(Throwable cause, ExceptionCode code) {
        super(cause, code);
    }
    
    /**
     * Cause-only form: the caller supplies no code, so the generic UNKNOWN_ERROR from
     * RequestResponseExceptionCode is attached instead.
     */
    public RequestResponseException(Throwable cause) {
        super(cause, RequestResponseExceptionCode.UNKNOWN_ERROR);
    }
}
