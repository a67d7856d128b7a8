/*
 * Watches the service registry for controller services and relays each arrival and departure, with
 * its service id, to a state listener. startTracker creates and opens the tracker. After that the
 * OSGi framework calls addingService and removedService, and each of them runs the listener
 * through a privileged executor with state 1 or 4.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.services.zwave.ZWaveController;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks any {@link ZWaveController} service and allows for the processing the tracked controller.
 * 
 */
public class ZWaveControllerServiceTracker extends ZWaveServiceTracker<ZWaveController, ZWaveServiceStateChangedListener<ZWaveController>> 
    implements ServiceTrackerCustomizer<ZWaveController, ZWaveController> {
    
    public ZWaveControllerServiceTracker(ZWaveServiceStateChangedListener<ZWaveController> handler, ZWaveProvider zwProvider) {
        super(handler, zwProvider);
    }

    @Override
    public void startTracker() {
        
        serviceTracker = zwProvider.getServiceTracker(ZWaveController.class, this);
        
        final ServiceTracker tracker = serviceTracker ;
        // Opening inside doPrivileged stops permission checks at this code's protection domain, so
        // callers need not hold the service permissions themselves. Opening also calls
        // addingService for controllers that are already registered.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
    		public Object run() {
    			tracker.open();
    		        		
        		return null;
    		}
        });
    }

    @Override
    public ZWaveController addingService(ServiceReference<ZWaveController> reference) {
        // state 1: service added
        ZWaveController controller = (ZWaveController) AccessController.doPrivileged(
                new ZWavePrivilegedTrackerActionsExecutor(zwProvider.getService(reference), handler, 1, reference.getProperty(Constants.SERVICE_ID))
        );
        
        // The executor returns the service for state 1, so it becomes the tracked object. If
        // getService returned null, null is returned here and the framework does not track that
        // reference.
        return controller;
    }

    @Override
    public void removedService(ServiceReference<ZWaveController> reference, ZWaveController service) {
        // state 4: service removed
        AccessController.doPrivileged(new ZWavePrivilegedTrackerActionsExecutor(
                service, handler, 4, reference.getProperty(Constants.SERVICE_ID))
        );
        
    }

    @Override
    public void modifiedService(ServiceReference<ZWaveController> reference, ZWaveController service) {
        
    }

}
