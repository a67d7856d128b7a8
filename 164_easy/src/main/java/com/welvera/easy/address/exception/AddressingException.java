package com.welvera.easy.address.exception;

import com.welvera.easy.installation.exception.AbstractDiscoveryException;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * RF Addressing Exception
 *
 */
public class AddressingException extends AbstractDiscoveryException {

    /**
     * Serialized Id
     */
    private static final long serialVersionUID = -7047593643790870272L;

    /**
     * Set by every constructor; the message-only constructor falls back to UNKNOWN_ERROR.
     */
    private final AddressingExceptionCode exceptionCode;

    /**
     * Constructor with Exception code specification
     * @param message
     * @param code
     */
    public AddressingException(final String message, final AddressingExceptionCode code) {
        super(message);
        exceptionCode = code;
    }

    /**
     * Constructor with Exception code and cause specification
     * @param cause
     * @param code
     */
    public AddressingException(final Throwable cause, final AddressingExceptionCode code) {
        super(cause);
        exceptionCode = code;
    }

    /**
     * Constructor with Exception code, cause and message specification
     * @param message
     * @param cause
     * @param code
     */
    public AddressingException(final String message, final Throwable cause, final AddressingExceptionCode code) {
        super(message, cause);
        exceptionCode = code;
    }

    /**
     * Constructor with a message. The exception code will be set to UNKNOWN_ERROR.
     * @param message
     */
    public AddressingException(final String message) {
        // Without an explicit code the failure is reported as UNKNOWN_ERROR.
        super(message);
        exceptionCode = AddressingExceptionCode.UNKNOWN_ERROR;
    }

    /**
     * Exposes the addressing code through the framework ExceptionCode type so callers can switch
     * on it.
     */
    @Override
    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }

}
