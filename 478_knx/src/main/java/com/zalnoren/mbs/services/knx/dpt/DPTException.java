package com.zalnoren.mbs.services.knx.dpt;

/**
 * 
 * Defines an exception that occurs if a property is invalid or missing.
 */
public class DPTException extends Exception
{
    /**
     * A fixed serial version, so saved copies stay readable after changes to the class.
     */
    private static final long serialVersionUID = 3501392667897944628L;

    /**
     * @see Exception#Exception()
     */
    public DPTException() {
    }

    /**
     * @see Exception#Exception(String)
     */
    public DPTException(String message) {
        super(message);
    }
}
