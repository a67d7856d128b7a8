/*
 * Checked exception that Versionable upgrade and downgrade methods declare for a failed version
 * step.
 */
package com.welvera.domovea.utils.exceptions;

public class UpgradeDowngradeException extends Exception {

    private static final long serialVersionUID = -7988470390380291920L;

    /**
     * A single shared instance whose stack trace is recorded once at class initialization, not at
     * the point where it is thrown.
     */
    public static final UpgradeDowngradeException NOT_IMPLEMENTED_YET = new UpgradeDowngradeException("Not implemented yet.");

    public UpgradeDowngradeException() {

        super();
    }

    public UpgradeDowngradeException(String message) {

        super(message);
    }

    public UpgradeDowngradeException(String message, Throwable cause) {

        super(message, cause);
    }

}
