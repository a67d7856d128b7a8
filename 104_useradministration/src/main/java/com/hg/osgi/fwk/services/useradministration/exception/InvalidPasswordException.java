package com.hg.osgi.fwk.services.useradministration.exception;

/**
 * When password is invalid.
 */
public class InvalidPasswordException extends RuntimeException {

    /**
     * Instantiates a new invalid password exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public InvalidPasswordException(final String message, final Throwable cause) {
        // This extends RuntimeException directly, so a catch of UserAdminExtException does not
        // catch it.
        super(message, cause);
    }

}
