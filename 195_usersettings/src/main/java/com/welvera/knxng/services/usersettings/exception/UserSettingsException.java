package com.welvera.knxng.services.usersettings.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Settings-specific exception; every constructor requires an ExceptionCode, typically a
 * UserSettingsExceptionCode value.
 */
public class UserSettingsException extends EntityException {

    /**
     * Constructor
     * @param message the message to display
     * @param throwable the exception to chain
     * @param code the exception code
     */
    public UserSettingsException(String message, Throwable throwable, ExceptionCode code) {
        // Keeps the cause chained so the underlying persistence error stays visible.
        super(message, throwable, code);
    }

    /**
     * Constructor
     * @param message the message to display
     * @param code the exception code
     */
    public UserSettingsException(String message, ExceptionCode code) {
        super(message, code);
    }

    /**
     * Constructor
     * @param throwable the exception to chain
     * @param code the exception code
     */
    public UserSettingsException(Throwable throwable, ExceptionCode code) {
        // Message is left to the parent class, which builds it from the chained cause.
        super(throwable, code);
    }
}
