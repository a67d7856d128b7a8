/*
 * Backs the adapter's environment access with a single OSGi BundleContext. Property reads go
 * through PropertyUtils with that context, and registration, lookup and tracker creation go
 * straight to the context's own methods. Nothing is cached, so each call reflects the framework's
 * state at that moment.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

@LogSource
public class ZWaveProviderImpl implements ZWaveProvider {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProviderImpl.class);
    
    /**
     * Supplied once at construction, and every method below depends on it, so the bundle that owns
     * it must stay active while this object is in use.
     */
    private final BundleContext context;
    
    public ZWaveProviderImpl(BundleContext context) {
        this.context = context;
    }
    
    public boolean getPropertyAsBoolean(String key) {
        return PropertyUtils.getBoolean(context, key);
    }
    
    public int getPropertyAsInt(String key, int defaultValue) {
        return PropertyUtils.getInteger(context, key, defaultValue);
    }
    
    public String getPropertyAsString(String key, String defaultValue) {
        return PropertyUtils.getProperty(context, key, defaultValue);
    }
    
    public <S> ServiceRegistration<S> registerService(final Class<S> serviceIface, final S serviceInstance, final Dictionary<String, ?> properties) {
        return context.registerService(serviceIface, serviceInstance, properties);
    }

    @Override
    public <S, T> ServiceTracker<S, T> getServiceTracker(Class<S> serviceIface,
            ServiceTrackerCustomizer<S, T> customizer) {
        // The tracker is returned unopened, so callers such as the tracking classes must call open
        // before any customizer callbacks fire.
        return new ServiceTracker<S, T>(context, serviceIface, customizer);
    }

    @Override
    public <S> S getService(ServiceReference<S> reference) {
        return context.getService(reference);
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> serviceIface) {
        // Per the OSGi framework this yields null when no such service is registered, and picks
        // the highest-ranked one when several are.
        return context.getServiceReference(serviceIface);
    }
    
}
