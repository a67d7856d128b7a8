/*
 * Checked exception that carries only an optional message and has no constructor taking a cause.
 */
package com.welvera.domovea.utils.exceptions;

public class UpgradeException extends Exception {

    private static final long serialVersionUID = -7988470390380291920L;

    public UpgradeException() {

        super();
    }

    public UpgradeException(String message) {

        super(message);
    }

}
