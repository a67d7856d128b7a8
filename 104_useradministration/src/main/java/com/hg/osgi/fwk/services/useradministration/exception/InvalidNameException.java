package com.hg.osgi.fwk.services.useradministration.exception;

/**
 * The Class InvalidNameException.
 */
public class InvalidNameException extends UserAdminExtException {

    /**
     * Instantiates a new invalid name exception.
     *
     * @param message the message
     */
    public InvalidNameException(final String message) {
        // This exception is unchecked, and a catch of UserAdminExtException also catches it.
        super(message);
    }

}
