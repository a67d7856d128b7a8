/*
 * Creates POP3 sessions on request after checking that host, user and pass are present. Each
 * session gets the configured timeout and the SASL factory, is opened unless auto_open says
 * otherwise, and is recorded in a list shared by every POP3Service. stopService closes each
 * recorded session and releases its timer, and the static removeSession drops a session from the
 * list. setSaslFactory must be called before newSession, or new sessions receive a null factory.
 */
package com.zalnoren.mbs.impl.services.mailclient.pop3;

import com.zalnoren.mbs.impl.services.mailclient.POP3SMTPActivator;
import com.zalnoren.mbs.impl.services.mailclient.smtp.SASLFactory;
import com.zalnoren.mbs.services.iconnection.IConnectionService;
import com.zalnoren.mbs.services.iconnection.Session;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class POP3Service implements IConnectionService {

    /**
     * Static, so the list is shared across every POP3Service instance and removeSession can work
     * without an instance.
     */
    private static Vector sessions = new Vector();   // All sessions.

    private Log log;
    private BundleContext bCtx;
    /**
     * Default handed to PropertyUtils.getInteger for the iconnection.pop3.timeout property.
     */
    private static final int defaultTimeout = 120;
    private SASLFactory saslFactory;

    public POP3Service(BundleContext bCtx, Log log) {
        this.bCtx = bCtx;
        this.log = log;
    }


    public Session newSession(Properties sessionProperties) throws SecurityException, SessionException {
        // Both checks run before any session is built; a missing host gives SessionException, a
        // missing user or pass gives SecurityException.
        if (sessionProperties.getProperty("host") == null) {
            throw new SessionException("Session Properties must contain server host to create a valid session.");
        }
        if (sessionProperties.getProperty("user") == null || sessionProperties.getProperty("pass") == null) {
            throw new SecurityException("Username and password required in session Properties.");
        }

        POP3Session session = new POP3Session(bCtx, log, sessionProperties, getDefaultTimeout());    
                
        if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Create new POP3Session: " + 
                    session.getSessionIdString(), null);
        }
        // Set before open so that opening can already use the factory.
        session.setSaslFactory(saslFactory);
        // Any value other than exactly "false" opens the session, including an absent key; "FALSE"
        // still opens, since equals is case-sensitive.
        if (!sessionProperties.getProperty("auto_open", "true").equals("false")) {
            session.open();
        }
        // Added only after open returns, so a session whose open throws is never recorded.
        sessions.addElement(session);
        return session;
    }

    private int getDefaultTimeout() {
        return PropertyUtils.getInteger(bCtx, "iconnection.pop3.timeout", defaultTimeout);
    }
    

    public void stopService() throws SessionException {
        for (int i = 0; i < sessions.size(); i++) {
            POP3Session s = (POP3Session) sessions.elementAt(i);
            if (s != null) {
                s.close();
                s.ungetTimer();
            }
        }
    }
    
    public static void removeSession(POP3Session session) {
        sessions.remove(session);
    }

    public void setSaslFactory(SASLFactory saslFactory) {
        this.saslFactory = saslFactory;
    }
}
