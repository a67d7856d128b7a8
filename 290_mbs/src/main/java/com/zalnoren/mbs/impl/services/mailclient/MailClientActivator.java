/*
 * Binds at most one SMTP and one POP3 connection service into static fields and registers a
 * MailClientFactoryImpl as the mail client factory service. start reads the debug flags into a
 * shared static Log, binds any matching services already registered, then adds itself as a
 * listener so later registrations and unregistrations keep the two slots current. stop disposes
 * the factory's cached clients, releases both bound services and unregisters the factory, closing
 * the log last.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.iconnection.IConnectionService;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class MailClientActivator implements BundleActivator, ServiceListener {

    /** Connection service references. */
    private ServiceReference smtpServiceReference = null;

    private ServiceReference pop3ServiceReference = null;

    /**
     * Protected and static, so other classes in this package can reach the bound service; null
     * while no POP3 service is bound.
     */
    protected static IConnectionService pop3Service;

    /**
     * Same rule as pop3Service, for the SMTP slot.
     */
    protected static IConnectionService smtpService;

    private BundleContext bc;

    private MailClientFactoryImpl mailClFactory;

    /** ServiceRegistration for MailClientFactory */
    private ServiceRegistration servRegMailClFactory;

    /** Log for logging and debugging. */
    public static Log log;

    /** Property determining whether logs and debug are to be done. */
    private static final String DEBUG_PROPERTY = "mbs.mailcl.debug";

    private static final String DEBUG_ON_CONSOLE_PROPERTY =
            "mbs.mailcl.debug.console";

    /** Boolean determining whether logs and debug are to be done. */
    public static boolean LOG_DEBUG = false;

    /**
     * Matches IConnectionService objects whose ConnectionType property is SMTP or POP3. The class
     * object is cached in iConnectionServiceClass while this initializer runs, and that field has
     * no initializer of its own, so the cached value stays set.
     */
    private static String FILTER = "(&(objectClass="
            + (MailClientActivator.iConnectionServiceClass == null
                    ? (MailClientActivator.iConnectionServiceClass = loadClass("com.zalnoren.mbs.services.iconnection.IConnectionService"))
                    : MailClientActivator.iConnectionServiceClass).getName() + ")" + "(|("
            + "ConnectionType" + "="
            + "SMTP" + ")(" + "ConnectionType"
            + "=" + "POP3" + ")))";

    /**
     * Starts the bundle.
     *
     * @param bc this bundle's context
     */
    public void start(final BundleContext bc) throws BundleException {
        // The flags and log are set up before the try block, so the catch block can log through
        // log.error.
        LOG_DEBUG =
                PropertyUtils.getBoolean(bc, DEBUG_PROPERTY);
        log = new Log(bc, false);
        MailClientActivator.log.setDebug(LOG_DEBUG);
        MailClientActivator.log.setPrintOnConsole(PropertyUtils.getBoolean(bc,
                DEBUG_ON_CONSOLE_PROPERTY));
        try {
            this.bc = bc;
            // Returns null rather than an empty array when nothing matches, hence the null check
            // below.
            final ServiceReference[] srefs =
                    bc.getServiceReferences((iConnectionServiceClass == null ? (iConnectionServiceClass = loadClass("com.zalnoren.mbs.services.iconnection.IConnectionService"))
                            : iConnectionServiceClass)
                            .getName(), FILTER);
            if (srefs != null) {
                for (int i = 0; i < srefs.length; i++) {
                    this.getService(srefs[i]);
                }
            }
            // The same filter is used here, so serviceChanged only receives events for SMTP or
            // POP3 connection services.
            bc.addServiceListener(this, FILTER);

            this.mailClFactory = new MailClientFactoryImpl(log, bc);
            // Registered with no service properties, under the MailClientFactory interface name.
            this.servRegMailClFactory = bc.registerService(
                (mailClientFactoryClass == null ? (mailClientFactoryClass = loadClass("com.zalnoren.mbs.services.mailclient.MailClientFactory")) : mailClientFactoryClass)
                    .getName(), this.mailClFactory, null);

        }
        catch (final Exception e) {
            final String s =
                    "[MailClient] Failure in bundle activator's start method.";
            // Wrapping the failure in a BundleException tells the framework that start failed,
            // while the original exception is kept as the cause.
            final BundleException be = new BundleException(s, e);
            log.error(s, be);
            throw be;
        }

    }

    /**
     * Stops the bundle.
     *
     * @param bc this bundle's context
     */
    public void stop(BundleContext bc) throws BundleException {
        // The cached clients are disposed while the connection services are still bound, before
        // they are released below.
        this.mailClFactory.dispose();
        if (this.smtpServiceReference != null) {
            bc.ungetService(this.smtpServiceReference);
            this.smtpServiceReference = null;
            smtpService = null;
        }
        if (this.pop3ServiceReference != null) {
            bc.ungetService(this.pop3ServiceReference);
            this.pop3ServiceReference = null;
            pop3Service = null;
        }

        try {
            if (this.servRegMailClFactory != null) {
                this.servRegMailClFactory.unregister();
                this.mailClFactory = null;
                this.servRegMailClFactory = null;
            }
        }
        catch (final Exception e) {
            final String s =
                    "[MailClient] Failure in bundle activator's stop method.";
            final BundleException be = new BundleException(s, e);
            throw be;
        }
        finally {
            bc = null;
            // Closing the log in finally means it closes even when unregister throws.
            log.close();
        }
    }

    /** Tracks the SMTP and POP3 connection services. */
    public void serviceChanged(final ServiceEvent se) {
        final ServiceReference sref = se.getServiceReference();
        // Only REGISTERED and UNREGISTERING are handled; a MODIFIED event changes no binding.
        switch (se.getType()) {
        case ServiceEvent.REGISTERED :
            this.getService(sref);
            break;
        case ServiceEvent.UNREGISTERING :
            // References are compared by identity, so unregistering a service that is not bound
            // leaves both slots untouched.
            if (sref == this.smtpServiceReference) {
                this.bc.ungetService(this.smtpServiceReference);
                this.smtpServiceReference = null;
                smtpService = null;
            }
            else if (sref == this.pop3ServiceReference) {
                this.bc.ungetService(this.pop3ServiceReference);
                this.pop3ServiceReference = null;
                pop3Service = null;
            }
            break;
        }
    }

    /**
     * Fills a slot only while it is empty, so the first SMTP or POP3 service seen stays bound. For
     * example, if two SMTP services register, the first one binds and the second is ignored. The
     * filter guarantees that ConnectionType is present and equals SMTP or POP3.
     */
    protected void getService(final ServiceReference sref) {
        final String type =
                (String)sref
                        .getProperty("ConnectionType");
        if (type.equals("SMTP")
                && (this.smtpServiceReference == null)) {
            this.smtpServiceReference = sref;
            smtpService =
                    (IConnectionService)this.bc.getService(
                        this.smtpServiceReference);

        }
        else if (type.equals("POP3")
                && (this.pop3ServiceReference == null)) {
            this.pop3ServiceReference = sref;
            pop3Service =
                    (IConnectionService)this.bc.getService(
                        this.pop3ServiceReference);
        }
    }

    static Class iConnectionServiceClass;

    static Class mailClientFactoryClass;

    /**
     * Throws NoClassDefFoundError, which is an Error, so the catch (Exception) block in start does
     * not catch it.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
