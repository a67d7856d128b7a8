/*
 * Follows device configurator services in the registry and reports each one's arrival and
 * departure to a state listener, together with the network home id from the service's registration
 * properties. startTracker builds and opens the OSGi tracker, and after that the framework drives
 * addingService and removedService. Each of them wraps the listener call in a privileged executor,
 * using state 1 for added and 4 for removed.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks any {@link ZWaveDeviceConfigurator} services and allows for the processing the tracked service.
 * 
 */
public class ZWaveDeviceConfiguratorServiceTracker extends ZWaveServiceTracker<ZWaveDeviceConfigurator, ZWaveServiceStateChangedListener<ZWaveDeviceConfigurator>> 
    implements ServiceTrackerCustomizer<ZWaveDeviceConfigurator, ZWaveDeviceConfigurator> {
    
    public ZWaveDeviceConfiguratorServiceTracker(ZWaveServiceStateChangedListener<ZWaveDeviceConfigurator> handler, ZWaveProvider zwProvider) {
        super(handler, zwProvider);
    }

    @Override
    public void startTracker() {
        
        serviceTracker = zwProvider.getServiceTracker(ZWaveDeviceConfigurator.class, this);
        
        final ServiceTracker tracker = serviceTracker ;
        // Opening in a privileged block keeps permission checks at this code's protection domain,
        // and opening at once reports configurators that were already registered.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
    		public Object run() {
    			tracker.open();
    		        		
        		return null;
    		}
        });
        
    }

    @Override
    public ZWaveDeviceConfigurator addingService(ServiceReference<ZWaveDeviceConfigurator> reference) {
        // state 1: service added
        ZWaveDeviceConfigurator deviceConfigurator = (ZWaveDeviceConfigurator) AccessController.doPrivileged(
                new ZWavePrivilegedTrackerActionsExecutor(zwProvider.getService(reference), handler, 1, 
                        reference.getProperty("mbs.zwave.device.configuration.network.homeid")));
        
        return deviceConfigurator;
    }

    @Override
    public void removedService(ServiceReference<ZWaveDeviceConfigurator> reference, ZWaveDeviceConfigurator service) {
        // state 4: service removed
        AccessController.doPrivileged(new ZWavePrivilegedTrackerActionsExecutor(
                service, handler, 4, reference.getProperty("mbs.zwave.device.configuration.network.homeid")));
        
    }

    @Override
    public void modifiedService(ServiceReference<ZWaveDeviceConfigurator> reference, ZWaveDeviceConfigurator service) {
        
    }

}
