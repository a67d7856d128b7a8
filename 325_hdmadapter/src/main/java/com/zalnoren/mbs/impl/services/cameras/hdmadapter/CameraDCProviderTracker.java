/*
 * Follows CameraDCProvider services in the OSGi registry, keeps the live ones in a list, and tells
 * the camera home-device manager whenever one arrives or leaves. open starts a ServiceTracker with
 * this object as its customizer, so the framework calls addingService and removedService; close
 * stops the tracker and empties the list. The same list also answers which device classes the
 * current providers support.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraDCProvider;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class CameraDCProviderTracker implements ServiceTrackerCustomizer {
    private BundleContext bc = null;
    private ServiceTracker tracker;    
    private List<CameraDCProvider> providers = null;
    private CameraHomeDeviceManager cameraHomeDeviceManager;

    public CameraDCProviderTracker(BundleContext bc, CameraHomeDeviceManager cameraHomeDeviceManager) {
        this.bc = bc;
        this.cameraHomeDeviceManager = cameraHomeDeviceManager;
        this.providers = new ArrayList<CameraDCProvider>();
    }
    
    public void open() {
        // Each open builds a new tracker; opening it calls addingService for providers that are
        // already registered.
        tracker = new ServiceTracker(bc, CameraDCProvider.class.getName(), this);
        tracker.open();
    }
    
    public void close() {
        if(tracker != null) {
            tracker.close();
            tracker = null;
        }
        // Closing the tracker first passes each tracked service to removedService; the clear then
        // drops anything still left.
        providers.clear();
    }
    
    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        // Returning the service makes the tracker follow it and later hand it to removedService;
        // returning null leaves a service that is not a provider untracked.
        if(service instanceof CameraDCProvider) {
            handleCameraDCProviderAdded((CameraDCProvider)service);
            return service;
        }
        
        return null;
    }
    


    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference ref, Object service) {
        if(service instanceof CameraDCProvider) {
            handleCameraDCProviderRemoved((CameraDCProvider)service);
        }    
    }
        
    
    protected List<CameraDCProvider> getDCProviders() {
        // The list itself is returned, not a copy, so callers see later additions and removals.
        return providers;
    }
    
    protected List<String> getDCProviderDeviceClasses() {
        List<String> deviceClasses = new ArrayList<String>();
        
        // Merges the supported classes of all providers without duplicates, in first-seen order:
        // providers offering [A, B] and [B, C] give [A, B, C], and a provider returning null adds
        // nothing.
        for(int i = 0; i < providers.size(); i++) {
            CameraDCProvider provider = providers.get(i);
            String[] dcs = provider.getSupportedClasses();
            if(dcs != null) {
                for(int j = 0; j < dcs.length; j++) {
                    if(!deviceClasses.contains(dcs[j])) {
                        deviceClasses.add(dcs[j]);
                    }
                }
            }
        }
        
        return deviceClasses;
    }
    
    private void handleCameraDCProviderAdded(CameraDCProvider provider) {
        // The list is updated before the manager is told, so the manager already finds the new
        // provider through getDCProviders.
        providers.add(provider);
        Logger.info("CameraDCProvider added: " + providerAsString(provider), null);
        cameraHomeDeviceManager.handleCameraDCProviderAdded(provider);
    }

  
    
    private void handleCameraDCProviderRemoved(CameraDCProvider provider) {
        // Removes the first equal entry, again before the manager is notified.
        providers.remove(provider);
        Logger.info("CameraDCProvider removed: " + providerAsString(provider), null);
        cameraHomeDeviceManager.handleCameraDCProviderRemoved(provider);
    }    
    
    /**
     * Gives the provider's class name followed by its supported classes in brackets, for example
     * the name then [A, B]; a null array gives [].
     */
    private String providerAsString(CameraDCProvider provider) {
        StringBuilder sb = new StringBuilder();
        sb.append(provider.getClass().getName());
        sb.append(" [");
        
        String[] supportedClasses = provider.getSupportedClasses();
        if(supportedClasses != null) {
            for(int i = 0; i < supportedClasses.length; i++) {
                sb.append(supportedClasses[i]);
                if(i < supportedClasses.length - 1) {
                    sb.append(", ");
                }
            }
        }
        
        sb.append("]");
        return sb.toString();
    }
}
