package com.ge.dspmicro.storeforward.api;

/**
 * Failure of a store and forward service (its database or its configuration).
 */
public class StoreForwardException extends RuntimeException {

    /**
     * Unchecked, so store and forward methods can throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public StoreForwardException(String message, Throwable cause) {
        super(message, cause);
    }
}
