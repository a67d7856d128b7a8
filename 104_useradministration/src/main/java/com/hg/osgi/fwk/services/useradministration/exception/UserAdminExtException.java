package com.hg.osgi.fwk.services.useradministration.exception;

/**
 * The Class UserAdminExtException.
 */
public class UserAdminExtException extends RuntimeException {

    /**
     * Instantiates a new user admin ext exception.
     *
     * @param message the message
     */
    public UserAdminExtException(final String message) {
        // This base exception is unchecked, so methods that throw it or its subclasses need not
        // declare them.
        super(message);
    }

}
