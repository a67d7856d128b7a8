/*
 * Bundle activator that publishes an HttpProvider as the ConnectionFactory for the http scheme and
 * binds at most one HttpService through a ServiceTracker whose customizer is the activator itself.
 * The bound service, its port, the provider and the log are kept in static fields, so HttpProvider
 * and the connection classes can read them without a reference to the activator. When the bound
 * HttpService goes away, server connections are closed and the tracker is reopened so that another
 * service can be bound.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public  class Activator implements BundleActivator,
    ServiceTrackerCustomizer {

    /**
     * Shared with connections, which lock it and remove themselves from its client list when they
     * close.
     */
    static HttpProvider httpProvider;
    private ServiceRegistration reg;
    static String proxyHost;
    static int proxyPort;
    static boolean useAlwaysProxy;
    static String httpBase;
    static int httpPort;
    static Log log;
    /**
     * The one HttpService currently bound, or null while none is; server connections cannot be
     * created without it.
     */
    static HttpService http = null;
    private BundleContext bc;
    ServiceTracker httpTracker;

    public static boolean LOG_DEBUG;
    public boolean negativeServiceRanking = false;

    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        log = new Log(bc, true);
        httpTracker = new ServiceTracker(bc, HttpService.class.getName(), this);
        httpTracker.open();
        httpProvider = new HttpProvider();
        Hashtable props = new Hashtable(3);
        props.put("io.scheme",
            new String[] { HttpProvider.SCHEME});
        if (negativeServiceRanking) {
            props.put("service.ranking", new Integer(-3));
        }
        reg = bc.registerService(ConnectionFactory.class.getName(),
            httpProvider,
            props);
    }

    public void stop(BundleContext bc) {
        if (httpTracker != null) {
            httpTracker.close();
        }
        log.close();
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
        if (httpProvider != null) {
            httpProvider.close();
            httpProvider = null;
        }
    }

    /**
     * Reads the port from the service property openPort, given as an Integer or as a numeric
     * String such as "8080", which yields 8080. Otherwise it uses the system property
     * org.osgi.service.http.port, defaulting to 80. A non-numeric String throws
     * NumberFormatException.
     */
    int getHttpPort(ServiceReference ref) {
        Object portValue =  ref.getProperty("openPort");
        if (portValue instanceof Integer) {
            return ((Integer)portValue).intValue();
        }
        if (portValue instanceof String) {
            return (Integer.parseInt((String)portValue));
        }
        Integer port =  Integer.getInteger("org.osgi.service.http.port", 80);
        return (port).intValue();
    }

    public void modifiedService(ServiceReference ref, Object service) {
        httpPort = getHttpPort(ref);
    }

    public Object addingService(ServiceReference ref) {
        // Only one service is bound at a time; returning null tells the tracker not to track any
        // further ones.
        if (http != null) {
            return null;
        }
        http = (HttpService)bc.getService(ref);
        if (http == null) {
            return null;
        }
        httpPort = getHttpPort(ref);
        return http;
    }

    public void removedService(ServiceReference ref, Object service) {
        bc.ungetService(ref);
        httpProvider.closeServers();
        http = null;
        // Reopening the tracker lets it offer any remaining HttpService to addingService, now that
        // http is null.
        httpTracker.close();
        httpTracker.open();

    }
};
