/*
 * Wraps localization failures in the framework's EntityException, tagging each with an
 * ExceptionCode; every constructor passes its message, cause or both on unchanged to the
 * superclass.
 */
package com.welvera.easy.localization.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

public class LocalizationException extends EntityException {

    private static final long serialVersionUID = 1441229119425476186L;

    public LocalizationException(String message, Throwable cause, ExceptionCode code) {
        super(message, cause, code);
    }

    public LocalizationException(String message, ExceptionCode code) {
        super(message, code);
    }

    public LocalizationException(Throwable cause, ExceptionCode code) {
        super(cause, code);
    }

}
