package com.hg.osgi.fwk.services.platform.system.configuration.exception;

import com.hg.osgi.fwk.utils.exception.EntityException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * Exception class related to Configuration entity.
 */
public class SystemConfigurationException extends EntityException {

    /**
     * Generated Serial version UID.
     */
    private static final long serialVersionUID = 4148933034235251392L;

    /**
     * Constructor.
     * 
     * @param message
     *            message describing the exception
     * @param cause
     *            cause of the exception
     * @param code
     *            code of the exception
     */
    public SystemConfigurationException(final String message, final Throwable cause, final ExceptionCode code) {
        // Message, cause and code are all handed to EntityException as given; this class adds no
        // checks or state of its own.
        super(message, cause, code);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            message describing the exception
     * @param code
     *            code of the exception
     */
    public SystemConfigurationException(final String message, final ExceptionCode code) {
        // Use when no underlying throwable exists, such as a failed lookup or an invalid request
        // detected locally.
        super(message, code);
    }

    /**
     * Constructor.
     * 
     * @param cause
     *            cause of the exception
     * @param code
     *            code of the exception
     */
    public SystemConfigurationException(final Throwable cause, final ExceptionCode code) {
        // Use when wrapping another throwable, so the message is left to EntityException to
        // derive.
        super(cause, code);
    }
}
