/*
 * Tracks OSGi services of one type and feeds them into an HttpServer's SSL settings. Each new
 * service is matched against the server using its whiteboard target filter. A matching service is
 * fetched and set on the server. When a service the server is using goes away, the remaining
 * tracked service is set in its place. Every tracked service is released on removal.
 */
package com.zalnoren.mbs.impl.services.http.jetty.ssl;

import com.zalnoren.mbs.impl.services.http.jetty.HttpServer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLSettingsTracker<T> extends ServiceTracker<T, T> {
    private final static Logger LOGGER = LoggerFactory.getLogger(SSLSettingsTracker.class);
    private final HttpServer httpServer;
    private final String typeName;
    private final Class<T> type;

    /**
     * A null customizer makes this tracker act as its own customizer, so the two overrides below
     * receive the callbacks.
     */
    public SSLSettingsTracker(BundleContext context, Class<T> type, HttpServer httpServer) {
        super(context, type, null);
        this.type = type;
        this.typeName = type.getSimpleName();
        this.httpServer = httpServer;
    }

    @Override
    public T addingService(ServiceReference<T> reference) {
        try {
            String targetFilter = (String) reference.getProperty("osgi.http.whiteboard.target");
            // With no target property, a null filter is passed to matches.
            Filter f = targetFilter != null ? context.createFilter(targetFilter) : null;
            if (!httpServer.matches(f)) {
                // Returning null tells ServiceTracker not to track this reference, so
                // removedService is never called for it.
                return null;
            }
            T t = context.getService(reference);
            httpServer.setSSLSettings(type, t);
            LOGGER.debug("{} with service id {} set on server with id {}!",
                    typeName, reference.getProperty(Constants.SERVICE_ID), httpServer.serverID);
            return t;
        } catch (Throwable th) {
            LOGGER.error("Error when trying to set {} on server wiht id {}!",
                    typeName, httpServer.serverID, th);
            return null;
        }
    }

    @Override
    public void removedService(ServiceReference<T> reference, T service) {
        // Settings change only when the removed service is the one the server currently uses.
        if (httpServer.isUsingSSLSettings(service)) {
            try {
                // The removed reference is no longer tracked here, so this returns the best-ranked
                // remaining service, or null, which clears the settings.
                T t = getService();
                httpServer.setSSLSettings(type, t);
                LOGGER.debug("{} with service id {} removed from server with id {}!",
                        typeName, reference.getProperty(Constants.SERVICE_ID), httpServer.serverID);
            } catch (Throwable th) {
                LOGGER.error("Error when trying to remove {} from server wiht id {}!",
                        typeName, httpServer.serverID, th);
            }
        }
        // Balances the getService from addingService, whether or not the settings changed.
        context.ungetService(reference);
    }

}
