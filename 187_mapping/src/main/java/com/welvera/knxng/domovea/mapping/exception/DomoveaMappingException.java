/*
 * A checked exception, because it extends Exception, so any caller must catch or declare it.
 */
package com.welvera.knxng.domovea.mapping.exception;

public class DomoveaMappingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the given exception as the cause, so its stack trace stays attached.
     */
    public DomoveaMappingException(String message, Exception e) {
        super(message, e);
    }

    public DomoveaMappingException(String message) {
        super(message);
    }
}
