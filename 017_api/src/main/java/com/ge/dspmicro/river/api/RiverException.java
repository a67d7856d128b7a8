package com.ge.dspmicro.river.api;

/**
 * Unchecked error raised by a river when a transfer or its configuration fails.
 */
public class RiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RiverException(String message) {
        super(message);
    }

    public RiverException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message is the cause's toString(), as RuntimeException sets it.
     */
    public RiverException(Throwable cause) {
        super(cause);
    }
}
