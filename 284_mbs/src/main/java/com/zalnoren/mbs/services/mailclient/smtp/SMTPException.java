package com.zalnoren.mbs.services.mailclient.smtp;

import com.zalnoren.mbs.services.iconnection.IConnectionException;

/**
 * This exception is thrown when an error has occoured during SMTP
 * operation of MailClient service.
 */ 


public class SMTPException
    extends
        IConnectionException
{
    private static final long serialVersionUID = -8441168941046981423L;

    public SMTPException(String message)
    {
        super(message);
        // Every SMTPException is tagged as an SMTP error here, and the other constructors chain to
        // this one so they inherit the tag.
        super.type = IConnectionException.TYPE_SMTP;
    }

    public SMTPException(String message, int errorCode)
    {
        this(message);

        // Set only after the chained call, so the type is always assigned first.
        super.errorCode = errorCode;
    }

    public SMTPException(String message, int errorCode, String errorMessage)
    {
        this(message, errorCode);

        super.errorMessage = errorMessage;
    }
}
