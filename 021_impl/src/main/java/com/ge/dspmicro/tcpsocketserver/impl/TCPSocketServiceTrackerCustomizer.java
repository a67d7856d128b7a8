package com.ge.dspmicro.tcpsocketserver.impl;

import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registers every {@link ITCPSocketService} service with a TCP socket server in PROTOBUF mode as
 * it comes, and unregisters it as it goes.
 */
class TCPSocketServiceTrackerCustomizer implements ServiceTrackerCustomizer {

    private final BundleContext context;
    private final TCPSocketServerImpl server;

    TCPSocketServiceTrackerCustomizer(BundleContext context, TCPSocketServerImpl server) {
        this.context = context;
        this.server = server;
    }

    @Override
    public Object addingService(ServiceReference reference) {
        Object service = context.getService(reference);
        if (service instanceof ITCPSocketService && server.registerService((ITCPSocketService) service)) {
            return service;
        }
        // Returning null leaves the service untracked, so the reference taken above is released
        // here; otherwise it would stay counted as in use.
        context.ungetService(reference);
        return null;
    }

    @Override
    public void modifiedService(ServiceReference reference, Object service) {
        // the service ID is the service's own, not a service property
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
        // Called only for services that addingService returned, so the cast holds.
        server.unregister((ITCPSocketService) service);
        context.ungetService(reference);
    }
}
