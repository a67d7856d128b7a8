package com.ge.dspmicro.device.api.config;

/**
 * The Class ConfigsPushException.
 */
public class ConfigsPushException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new configs push exception.
     *
     * @param message the message
     */
    public ConfigsPushException(String message)
    {
        // Thrown from ICloudClient.pushConfigFolders when the push fails with no underlying
        // exception.
        super(message);
    }

    /**
     * Instantiates a new configs push exception.
     *
     * @param cause the cause
     */
    public ConfigsPushException(Throwable cause)
    {
        // With no message given, Throwable uses cause.toString() as the message.
        super(cause);
    }

    /**
     * Instantiates a new configs push exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ConfigsPushException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
