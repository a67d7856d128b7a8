/*
 * Checked exception that pairs the usual message and cause with an ExceptionCode, so callers can
 * read a status category through getExceptionCode.
 */
package com.hg.hagerpilot.myhager.exceptions;

public class IoTHubException extends Exception
{

    private static final long serialVersionUID = -3510194918538561369L;

    /**
     * Fixed at construction; every constructor stores the code as given, with no null check.
     */
    private final ExceptionCode exceptionCode;

    public IoTHubException(ExceptionCode code)
    {
        super();
        exceptionCode = code;
    }

    public IoTHubException(String message, ExceptionCode code)
    {
        super(message);
        exceptionCode = code;
    }

    public IoTHubException(Throwable cause, ExceptionCode code)
    {
        super(cause);
        exceptionCode = code;
    }

    public IoTHubException(String message, Throwable cause, ExceptionCode code)
    {
        super(message, cause);
        exceptionCode = code;
    }

    public ExceptionCode getExceptionCode()
    {
        return exceptionCode;
    }

}
