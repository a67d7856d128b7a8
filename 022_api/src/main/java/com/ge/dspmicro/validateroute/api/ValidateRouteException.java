package com.ge.dspmicro.validateroute.api;

/**
 * Raised when a ping or pong cannot be handled; unchecked, as route code sends pongs without
 * declaring it.
 */
public class ValidateRouteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept; no constructor takes a cause.
     */
    public ValidateRouteException(String message) {
        super(message);
    }
}
