/*
 * Creates SMTP sessions that need only a host property, gives each the configured timeout and the
 * SASL factory, records it in a list shared by every SMTPService, and then opens it unless
 * auto_open says otherwise. Because a session is recorded before open, one whose open throws stays
 * in the list. stopService closes each recorded session and releases its timer.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.iconnection.IConnectionService;
import com.zalnoren.mbs.services.iconnection.Session;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class SMTPService implements IConnectionService {
    
    /**
     * Static, so it is shared by every SMTPService and reachable from the static removeSession.
     */
    private static Vector sessions = new Vector();	// All sessions.

    private Log log;
    private BundleContext bCtx;
    /**
     * Default handed to PropertyUtils.getInteger for the iconnection.smtp.timeout property.
     */
    private static int defaultTimeout = 120;
    private SASLFactory saslFactory = null;
    
    public SMTPService(BundleContext bCtx, Log log) {
        this.bCtx = bCtx;
        this.log = log;
    }
    
    public Session newSession(Properties sessionProperties) throws SessionException {

        // Only the host is checked here; credentials are not required to create an SMTP session.
        if (sessionProperties.getProperty("host") == null) {
            throw new SessionException("Session Properties must contain server host and port to create a valid session.");
        }
            
        SMTPSession session = new SMTPSession(bCtx, log, sessionProperties, getDefaultTimeout());
        
        // Null unless setSASLFactory was called before this session was created.
        session.setSASLFactory(saslFactory);
        
        sessions.addElement(session);

        // Same rule as POP3: only the exact string "false" skips opening.
        if (!sessionProperties.getProperty("auto_open", "true").equals("false")) {
            session.open();
        }
        return session;
    }
    
    private int getDefaultTimeout() {
        return PropertyUtils.getInteger(bCtx, "iconnection.smtp.timeout", defaultTimeout);
    }
    

    public void stopService() throws SessionException {
        for (int i = 0; i < sessions.size(); i++) {
            SMTPSession s = (SMTPSession) sessions.elementAt(i);
            if (s != null) {
                s.close();
                s.ungetTimer();
            }
        }
    }
    
    public void setSASLFactory(SASLFactory saslFactory){
        this.saslFactory = saslFactory;
    }
    
    public static void removeSession(SMTPSession session) {
        sessions.remove(session);
    }
}
