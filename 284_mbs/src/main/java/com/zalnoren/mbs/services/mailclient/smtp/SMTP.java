package com.zalnoren.mbs.services.mailclient.smtp;

import com.zalnoren.mbs.services.iconnection.Session;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.pm.ProgressMonitor;

import java.io.InputStream;
import java.util.Vector;

/**
 * SMTP is a MailClient functionality extension used for sending mail messages.
 * SMTP sessions are created using {@link MailClient#connectSMTP} method.
 */
public interface SMTP extends Session
{    
    /**
     * Sends a message to recipient(s).
     *
     * @param recipient recipients
     * @param subject subject
     * @param body body
     * @param from sender
     * 
     * @throws SMTPException 
     * @throws SessionException
     */
    public void send(String from, Vector recipient, String subject, String body) throws SMTPException, SessionException;

    /**
     * Sends a message to recipient(s).
     *
     * @param recipient recipients
     * @param subject subject
     * @param body body
     *
     * @throws SMTPException 
     * @throws SessionException
     */
    public void send(Vector recipient, String subject, String body) throws SMTPException, SessionException;

    /**
     * Sends a message to recipient(s), reporting progress to the given monitor.
     *
     * @param recipient recipients
     * @param subject subject
     * @param is message body
     * @param pm progress monitor
     * @throws SMTPException
     * @throws SessionException
     */
    public boolean send(Vector recipient, String subject, InputStream is, ProgressMonitor pm) throws SMTPException, SessionException;

    /**
     * Sends a message to recipient(s).
     *
     * @param recipient recipients
     * @param subject subject
     * @param is message body
     * @throws SMTPException 
     * @throws SessionException
     */
    public void send(Vector recipient, String subject, InputStream is) throws SMTPException, SessionException;
    
    /**
     * Key name under which the STARTTLS option is looked up. Only the string "starttls" is defined
     * here; the interface says nothing of what value turns the upgrade on or when it happens, so
     * any code setting or reading this option must agree on that key exactly. Renaming the
     * constant is harmless, but changing its value would make existing settings that use the old
     * key no longer match, so those settings would silently stop taking effect.
     */
    public static final String USE_STARTTLS = "starttls";
}
