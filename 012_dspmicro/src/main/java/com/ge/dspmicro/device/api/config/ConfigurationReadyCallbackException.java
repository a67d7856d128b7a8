package com.ge.dspmicro.device.api.config;

/**
 * The Class ConfigurationReadyCallbackException.
 */
public class ConfigurationReadyCallbackException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new configuration ready callback exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ConfigurationReadyCallbackException(String message, Throwable cause)
    {
        // Thrown from IConfigurationsReadyCallback.configurationsReady when applying
        // configurations fails. The cause is kept for logging.
        super(message, cause);
    }

    /**
     * Instantiates a new configuration ready callback exception.
     *
     * @param message the message
     */
    public ConfigurationReadyCallbackException(String message)
    {
        super(message);
    }

    /**
     * Instantiates a new configuration ready callback exception.
     *
     * @param cause the cause
     */
    public ConfigurationReadyCallbackException(Throwable cause)
    {
        // With no message given, Throwable uses cause.toString() as the message, or null when the
        // cause is null.
        super(cause);
    }
}
