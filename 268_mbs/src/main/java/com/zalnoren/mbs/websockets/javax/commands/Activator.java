/*
 * Tracks EndpointRegistry services and keeps the ws shell commands registered while one is
 * present. start opens a ServiceTracker filtered on the registry interface, with this class as its
 * customizer. The first registry seen creates and registers JavaxCommands, and the removal of a
 * tracked registry closes them.
 */
package com.zalnoren.mbs.websockets.javax.commands;

import com.zalnoren.mbs.impl.websockets.javax.commands.JavaxCommands;
import com.zalnoren.mbs.services.websocket.registry.EndpointRegistry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<EndpointRegistry, EndpointRegistry> {
  
    private ServiceTracker<EndpointRegistry, EndpointRegistry> tracker;
    private BundleContext                                      context;
    private JavaxCommands                                      websocketCommands;

    /**
     * This LDAP filter matches services published under the EndpointRegistry interface name.
     */
    private static final String ENDPOINT_REGISTRY_FILTER = String.format("(%s=%s)", Constants.OBJECTCLASS, EndpointRegistry.class.getName());

    public void start(BundleContext context) throws Exception {
        this.context = context;
        tracker = new ServiceTracker<EndpointRegistry, EndpointRegistry>(context, context.createFilter(ENDPOINT_REGISTRY_FILTER), this);
        tracker.open();
    }

    @Override
    public EndpointRegistry addingService(ServiceReference<EndpointRegistry> ref) {
        EndpointRegistry service = context.getService(ref);

        // Only the first tracked registry backs the commands; later ones are returned so the
        // tracker still follows them.
        if (websocketCommands == null) {
            websocketCommands = new JavaxCommands(service, context);
            websocketCommands.register();
        }

        return service;
    }

    @Override
    public void modifiedService(ServiceReference<EndpointRegistry> ref, EndpointRegistry service) {
        
    }

    @Override
    public void removedService(ServiceReference<EndpointRegistry> ref, EndpointRegistry service) {
        // Runs when any tracked registry is removed, not only the one backing the commands; the
        // next registry added afterwards then creates a fresh instance.
        if (websocketCommands != null) {
            websocketCommands.close();
            websocketCommands = null;
        }
    }

    public void stop(BundleContext context) throws Exception {
        if (null != tracker) {
            // Closing the tracker calls removedService for each tracked registry, which closes the
            // commands.
            tracker.close();
            tracker = null;
        }

    }

}
