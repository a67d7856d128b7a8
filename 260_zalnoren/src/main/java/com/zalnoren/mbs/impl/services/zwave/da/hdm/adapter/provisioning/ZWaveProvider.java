package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning;

import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Represents the necessary services from the environment in which the Z-Wave DA is running.
 * 
 * <p>This interface provides access to the System Properties and to the Service Registry.
 * 
 */
public interface ZWaveProvider extends SystemPropertiesAccess {

    /**
     * Registers the service in the environment's service registry, and the registration returned
     * is used to unregister it later.
     */
    public <S> ServiceRegistration<S> registerService(Class<S> serviceIface, S serviceInstance, Dictionary<String, ?> properties);
    
    /**
     * Returns a tracker that is not yet open, so the caller must open it before any customizer
     * callbacks arrive.
     */
    public <S, T> ServiceTracker<S, T> getServiceTracker(Class<S> serviceIface, ServiceTrackerCustomizer<S, T> customizer);
    
    public <S> S getService(ServiceReference<S> reference);
    
    /**
     * Returns null when no service is registered under the interface.
     */
    public <S> ServiceReference<S> getServiceReference(Class<S> serviceIface);
}
