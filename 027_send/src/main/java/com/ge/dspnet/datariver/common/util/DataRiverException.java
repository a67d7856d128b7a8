/*
 * Unchecked exception for data river set-up errors, such as bad settings or a missing entity
 * factory; the constructors pass message and cause to RuntimeException.
 */
package com.ge.dspnet.datariver.common.util;

/**
 * Unchecked error of the data rivers.
 */
public class DataRiverException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataRiverException(String message) {
        super(message);
    }

    public DataRiverException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataRiverException(Throwable cause) {
        super(cause);
    }
}
