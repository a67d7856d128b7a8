package com.hg.osgi.fwk.services.useradministration.exception;

/**
 * The Class MaxRoleException.
 */
public class MaxRoleException extends UserAdminExtException {

    /**
     * Instantiates a new max role exception.
     *
     * @param message the message
     */
    public MaxRoleException(final String message) {
        // This exception is unchecked, and a catch of UserAdminExtException also catches it.
        super(message);
    }

}
