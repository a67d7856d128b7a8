package com.hg.osgi.fwk.utils.exception;

/**
 * This exception must be used as a superclass over all other exception in the application.
 *
 */
public class EntityException extends Exception
{

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 452150275332640659L;

    /**
     * Application specific code.
     */
    private final ExceptionCode exceptionCode;

    /**
     * Gets the error code.
     *
     * @return the exception code
     */
    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }

    /**
     * Instantiates a new entity exception.
     *
     * @param message the message
     * @param code the code
     */
    public EntityException(String message, ExceptionCode code)
    {
        // The code is stored as passed and no constructor rejects null, so getExceptionCode() may
        // return null.
        super(message);
        this.exceptionCode = code;
    }

    /**
     * Instantiates a new entity exception.
     *
     * @param message the message
     * @param cause the cause
     * @param code the code
     */
    public EntityException(String message, Throwable cause, ExceptionCode code)
    {
        super(message, cause);
        this.exceptionCode = code;
    }

    /**
     * Instantiates a new entity exception.
     *
     * @param cause the cause
     * @param code the code
     */
    public EntityException(Throwable cause, ExceptionCode code)
    {
        // With only a cause, Exception derives the message from cause.toString(), or leaves it
        // null when the cause is null.
        super(cause);
        this.exceptionCode = code;
    }

}
