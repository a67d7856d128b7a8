/*
 * Contract for a component that is initialized, opened with a bundle context and a two-slot timing
 * array, and later closed. It exposes its log, storage, and device, configuration and mapping
 * managers, including an internal mapping view.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;

import org.osgi.framework.BundleContext;

public interface SpiManager
{
    void init();
    
    /**
     * The `time` array follows the same two-slot convention that `LogInternal.measure` uses.
     */
    void open(BundleContext bc, long[] time);
    
    void close();
    
    Log getLog();
    
    Storage getStorage();
    
    SpiDeviceManager getSpiDeviceManager();
    
    SpiConfigurationManager getSpiConfigurationManager();
    
    SpiMappingManager getSpiMappingManager();
    
    SpiMappingManagerInternal getSpiMappingManagerInternal();
}
