/*
 * Sets up the mail client bundle: on start it reads two debug flags, builds the shared Log, and
 * creates one SMTP and one POP3 connection service that share a single SASL factory. Each service
 * is registered under IConnectionService with a ConnectionType property of "SMTP" or "POP3", so
 * consumers pick one by filtering on that value. On stop, each registered service is unregistered
 * and then told to close its sessions, and the log is closed in every case. The static log and
 * LOG_DEBUG fields are read by POP3Service, so start must run before any POP3 session is created.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.impl.services.mailclient.pop3.POP3Service;
import com.zalnoren.mbs.impl.services.mailclient.smtp.DefaultSASLFactory;
import com.zalnoren.mbs.impl.services.mailclient.smtp.SMTPService;
import com.zalnoren.mbs.services.iconnection.IConnectionService;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class POP3SMTPActivator implements BundleActivator {
    
    private ServiceRegistration servRegSmtp;
    private ServiceRegistration servRegPop3;
    private POP3Service pop3Service;
    private SMTPService smtpService;
    /**
     * One factory instance is handed to both services, so SMTP and POP3 sessions draw on the same
     * SASL objects.
     */
    private DefaultSASLFactory saslFactory =  new DefaultSASLFactory();
    
    /**
     * Static so the service classes can reach it without a reference to the activator.
     */
    public static Log log;
    private static final String DEBUG_PROPERTY = "mbs.pop3smtp.debug";
    private static final String DEBUG_ON_CONSOLE_PROPERTY = "mbs.pop3smtp.debug.console";
    
    public static boolean LOG_DEBUG;
    
    public void start(BundleContext bc) throws BundleException {

        LOG_DEBUG = PropertyUtils.getBoolean(bc, DEBUG_PROPERTY);
        // The log is built before the try block so the catch block can report a registration
        // failure through it.
        log = new Log(bc, false);
        log.setDebug(LOG_DEBUG);
        log.setPrintOnConsole(PropertyUtils.getBoolean(bc, DEBUG_ON_CONSOLE_PROPERTY));

        try {
            
            Hashtable smtpProps = new Hashtable(1);
            smtpService = new SMTPService(bc, log);
            smtpService.setSASLFactory(saslFactory);
            smtpProps.put("ConnectionType", "SMTP");
            servRegSmtp = bc.registerService
                    (IConnectionService.class.getName(), smtpService, smtpProps);

            Hashtable pop3Props = new Hashtable(1);
            pop3Service = new POP3Service(bc, log);
            pop3Service.setSaslFactory(saslFactory);
            pop3Props.put("ConnectionType", "POP3");
            servRegPop3 = bc.registerService
                    (IConnectionService.class.getName(), pop3Service, pop3Props);
            
        } catch (Exception e) {
            String s = "[MailClient] Failure in bundle activator's start method.";
            // Wrapping, logging and rethrowing lets the framework see that start failed.
            BundleException be = new BundleException(s, e);
            log.error(s, be);
            throw be;
        }
    }

    public void stop(BundleContext bc) throws BundleException {
        try {
            // The null checks let stop skip any service that start never registered.
            if (servRegSmtp != null) {
                // Unregistering before stopService keeps new lookups from reaching a service whose
                // sessions are being closed.
                servRegSmtp.unregister();
                smtpService.stopService();
                smtpService = null;
                servRegSmtp = null;
            }
            if (servRegPop3 != null) {
                servRegPop3.unregister();
                pop3Service.stopService();
                pop3Service = null;
                servRegPop3 = null;
            }
        } catch (Exception e) {
            String s = "[MailClient] Failure in bundle activator's stop method.";
            BundleException be = new BundleException(s, e);
            throw be;
        } finally {
            // Runs whether or not stopping a service threw.
            log.close();
        }
    }
}
