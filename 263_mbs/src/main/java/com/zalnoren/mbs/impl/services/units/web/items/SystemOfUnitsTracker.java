/*
 * Connects the service registry to the info provider. register opens a tracker for SystemOfUnits
 * services and creates and registers the provider from those already present, after which
 * addingService and removedService forward each arrival and departure to it. unregister removes
 * the provider before closing the tracker.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.units.SystemOfUnits;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Wrapper class for common parts of tracking and managing of {@link SystemOfUnits} service instances and
 * a {@link SystemOfUnitsInfoProviderImpl}.
 *
 */
class SystemOfUnitsTracker implements ServiceTrackerCustomizer<SystemOfUnits, SystemOfUnits> {
    
    private final Object lock = new Object();
    private BundleContext bc;
    private ServiceTracker<SystemOfUnits, SystemOfUnits> systemsTracker;
    private SystemOfUnitsInfoProviderImpl infoProvider;
    
    void register(BundleContext bc, FunctionalItemAdminSpi adminSpi) {
        // bc must be set before open, because open can call addingService, which uses it.
        this.bc = bc;
        synchronized (lock) {
            // track for the available system of units
            systemsTracker = new ServiceTracker<>(bc, SystemOfUnits.class, this);
            systemsTracker.open();
            
            // register and expose through OSGi this functional item too
            infoProvider = new SystemOfUnitsInfoProviderImpl(bc, systemsTracker.getServiceReferences());
            infoProvider.register(bc, adminSpi);
        }
    }
    
    void unregister() {
        synchronized (lock) {
            infoProvider.unregister();
            // Clearing the field first means the removedService calls made by close only release
            // the services and no longer update the provider.
            infoProvider = null;
            systemsTracker.close();
        }
    }
    
    // ------------------------------ ServiceTrackerCustomizer implementation ------------------------------
    
    @Override
    public SystemOfUnits addingService(ServiceReference<SystemOfUnits> reference) {
        final SystemOfUnits system = bc.getService(reference);
        if (null != system) {
            // The field is read once, so a concurrent unregister cannot null it between the check
            // and the call.
            final SystemOfUnitsInfoProviderImpl infoProviderLocal = infoProvider;
            if (null != infoProviderLocal) {
                // Systems seen while infoProvider is still null during open are not added here;
                // the provider constructor reads them from the tracker instead.
                infoProviderLocal.add((Long)reference.getProperty(Constants.SERVICE_ID), system);    
            }
            // else - removed already
        }
        return system;
    }
    
    @Override
    public void modifiedService(ServiceReference<SystemOfUnits> reference, SystemOfUnits service) {
        // this is not expected
    }
    
    @Override
    public void removedService(ServiceReference<SystemOfUnits> reference, SystemOfUnits system) {
        final SystemOfUnitsInfoProviderImpl infoProviderLocal = infoProvider;
        if (null != infoProviderLocal) {
            infoProviderLocal.remove(system);    
        }
        // else - removed already
        
        bc.ungetService(reference);
    }
    
    // ------------------------------------------------------------------------------------------------------------
}
