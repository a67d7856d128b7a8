/*
 * An OSGi bundle activator that creates HTTP transports for TR-069. start stores the bundle
 * context and the debug flag in static fields, which HttpTransport and ConnectionTimeoutHandler
 * read. It then opens a tracker for TransportCustomizer services and registers this one instance
 * twice as a TransportFactory (TYPE HTTP and TYPE HTTPS) and once as an HttpAuthenticatorFactory.
 * createTransport fixes the request attributes and builds an HttpTransport. stop unregisters the
 * services, closes the tracker and clears the static fields.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.transport;

import com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.client.HttpAuthenticatorImpl;
import com.zalnoren.tr069.common.TR069Constants;
import com.zalnoren.tr069.common.auth.HttpAuthenticator;
import com.zalnoren.tr069.common.auth.HttpAuthenticatorFactory;
import com.zalnoren.tr069.transport.Transport;
import com.zalnoren.tr069.transport.TransportCustomizer;
import com.zalnoren.tr069.transport.TransportFactory;
import com.zalnoren.util.common.PropertyUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HTTP implementation of {@link TransportFactory}. This implementation also
 * tracks {@link TransportCustomizer} services. A tracked customizer is called
 * for every HTTP connection just before it is connected, which offers the
 * possibility to update or modify the HTTP connection.
 */
public class HttpTransportFactory implements TransportFactory,
        HttpAuthenticatorFactory, BundleActivator {

    /**
     * Set once in start from the global TR-069 flag or the bundle property; the transport classes
     * check it before each debug log.
     */
    public static boolean logDebug;

    /**
     * Read by HttpTransport's static initializer to find its connection class property.
     */
    static BundleContext bc;

    private static final String DEBUG_PROPERTY = "mbs.rmt.transport.http.debug";

    private static final String CONSOLE_PROPERTY = "mbs.rmt.transport.http.console";

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Tracker for {@link TransportCustomizer} services. It is opened when the
     * bundle starts.
     */
    private static ServiceTracker customizerTracker;

    private ServiceRegistration factoryReg;

    private ServiceRegistration factoryRegS;

    private ServiceRegistration factoryAuth;

    /**
     * Changes the caller's map. Accept is always text/xml, the method is always POST, and the
     * charset defaults to UTF-8. For example, with no charset given, Content-Type becomes
     * text/xml; charset="UTF-8".
     */
    public Transport createTransport(Map attributes) throws Exception {
        attributes.put(HttpTransport.HTTP_ACCEPT_KEY, "text/xml");

        final Object charSetObj = attributes.get(HttpTransport.HTTP_ACCEPT_CHARSET_KEY);
        String charSet = null;
        if (charSetObj == null) {
            charSet = DEFAULT_CHARSET;
        } else {
            charSet = (String) charSetObj;
        }
        attributes.put(HttpTransport.HTTP_ACCEPT_CHARSET_KEY, charSet);
        attributes.put(HttpTransport.HTTP_CONTENT_TYPE_KEY, "text/xml; charset=\""
                + charSet + '\"');
        attributes.put(HttpTransport.HTTP_REQUEST_METHOD, "POST");
        return new HttpTransport(attributes);
    }

    /**
     * Each call returns a new authenticator for the given mode and proxy flag.
     */
    public HttpAuthenticator createAuthenticator(int mode, boolean proxy) {
        return new HttpAuthenticatorImpl(mode, proxy);
    }

    /**
     * bc and logDebug are set before anything is registered, so a transport created after
     * registration sees them.
     */
    public void start(final BundleContext bc) throws Exception {
        HttpTransportFactory.bc = bc;
        logDebug = TR069Constants.globalDebugEnabled
                || PropertyUtils.getBoolean(bc, DEBUG_PROPERTY);

        customizerTracker = new ServiceTracker(bc, TransportCustomizer.class,
                null);
        // The tracker is opened before registration, so getCustomizer can already find customizers
        // for the first connection.
        customizerTracker.open();

        Dictionary dict = new Hashtable(1, 1);
        dict.put("TYPE", "HTTP");
        // HTTPS requests get this same factory and the same HttpTransport class.
        factoryReg = bc.registerService(TransportFactory.class.getName(), this,
                dict);

        dict = new Hashtable(1, 1);
        dict.put("TYPE", "HTTPS");
        factoryRegS = bc.registerService(TransportFactory.class.getName(), this,
                dict);
        factoryAuth = bc.registerService(HttpAuthenticatorFactory.class
                .getName(),
                this, null);
    }

    public void stop(BundleContext bc) throws Exception {
        factoryReg.unregister();
        factoryRegS.unregister();
        factoryAuth.unregister();

        // Nulling the tracker makes getCustomizer return null from then on.
        customizerTracker.close();
        customizerTracker = null;
        HttpTransportFactory.bc = null;
    }

    /**
     * Looks up the customizer service each time it is needed.
     * 
     * @return the available {@link TransportCustomizer} or <code>null</code> if
     *         no {@link TransportCustomizer} available.
     */
    public static TransportCustomizer getCustomizer() {
        // A local copy is taken so that stop nulling the field in between cannot cause a
        // NullPointerException. getService returns one tracked customizer, or null if none is
        // registered.
        final ServiceTracker lCustomizerTracker = customizerTracker;

        return lCustomizerTracker != null ? (TransportCustomizer) lCustomizerTracker
                .getService()
                : null;
    }
}
