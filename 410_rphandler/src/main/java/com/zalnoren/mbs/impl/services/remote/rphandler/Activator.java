/*
 * Tracks ResourceProvider services and, while one is bound, publishes a ResourceProviderRPCHandler
 * wrapping it as a remotely exported service. start opens the tracker, whose addingService
 * callback binds the first provider and registers the handler. Removing that provider unregisters
 * the handler, and stop closes the tracker. rpRef and reg are shared state guarded by the
 * synchronized callbacks.
 */
package com.zalnoren.mbs.impl.services.remote.rphandler;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator class of resource provided RPC handler
 */
public final class Activator implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * RP pid
     */
    private static final String PID = "RP";
    
    /**
     * Bundle context
     */
    private BundleContext bundleContext;
    /**
     * ResourceProvider reference
     */
    private ServiceReference rpRef;
    /**
     * ResourceProvider service tracker
     */
    private ServiceTracker serviceTracker;
    /**
     * Handler service registration
     */
    private ServiceRegistration reg;

    /** 
     * Called on bundle start 
     * @param context BundleContext
     */
    public final void start(BundleContext context) {
      // Must be set before the tracker opens, because open() can call addingService at once and
      // that method uses bundleContext.
      bundleContext = context;
      serviceTracker = new ServiceTracker(context,
              ResourceProvider.class.getName(), this);
      serviceTracker.open();
    }
    
    /**
     * Called on stop
     * @param context BundleContext
     */
    public final void stop(BundleContext context) {
        // Closing the tracker calls removedService for the tracked provider, which unregisters the
        // handler.
        if (serviceTracker != null) {
            serviceTracker.close();
            serviceTracker = null;
        }
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public final synchronized Object addingService(ServiceReference reference) {
      ResourceProvider ret = null;
        // Only the first provider is bound. For any other, null is returned, so the tracker does
        // not track it and getService is not called.
        if (rpRef == null && reg == null) {
            rpRef = reference;
            ret = (ResourceProvider)bundleContext.getService(rpRef);
            Hashtable props = new Hashtable(5);
            props.put(org.osgi.framework.Constants.SERVICE_PID, PID);
            props.put(org.osgi.framework.Constants.SERVICE_EXPORTED_INTERFACES, 
                    new String[]{ResourceProviderRPCHandler.class.getName()});

            // Methods available for remote invocation.
            props.put("remote.exported.methods", //$NON-NLS-1$
                      new String [] {PID + "/setLocale", //$NON-NLS-1$
                                      PID + "/getString", //$NON-NLS-1$
                                      PID + "/getTypes"}); //$NON-NLS-1$

            // The handler delegates to the provider obtained above. It is registered under Object,
            // with the exported-interfaces property naming the handler class.
            ResourceProviderRPCHandler handler = new ResourceProviderRPCHandler(ret); 
            reg = bundleContext.registerService(Object.class.getName(),
                handler, props);
        }
        return ret;
    }   
    
    public final void modifiedService(ServiceReference reference, Object service) { /* Empty. */ } 
    
    public final synchronized void removedService(ServiceReference reference, Object service) {
        // Only removal of the bound provider withdraws the handler. Clearing both fields lets a
        // later addingService bind a new provider.
        if (reference == rpRef) {
            rpRef = null;
            if (reg != null) {
                reg.unregister();
                reg = null;
            }
        }
        // Releases the service obtained with getService in addingService.
        bundleContext.ungetService(reference);
    }
}
