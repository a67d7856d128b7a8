/*
 * Removes a mapped device class object in two phases. removeDCOSpiInternal asks the SPI mapping
 * manager for the removed object's mapping, removes the mapped target object from the device and
 * reports that removal to the device manager. deviceClassObjectSpiRemovedFinished later disposes
 * the mapping pair. Both calls share the mapping fields, so the finishing call only does work
 * after the first call found a mapping.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.mapping;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiRemovedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingTargetInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

/**
 * Class Mapping and then SpiDeviceManager
 */
public class DCOMappingSpiRemovedElementImpl implements DeviceClassObjectSpiRemovedElement
{
    private HDMSpiDeviceManager spiDeviceManager;
    private SpiMappingManager spiMappingManager;

    /**
     * Set only by removeDCOSpiInternal; it stays null when there is no mapping or the device
     * removal throws, and getDeviceClassObjectSpiInternal then returns null.
     */
    private DeviceClassObjectSpiInternal targetDCOSpiInternal;
    private HomeDeviceSpiImpl deviceSpiImpl;
    private DeviceClassObjectSpiInternal dcoSpiInternal;

    /**
     * Filled from the mapping manager's array and handed back to dispose when removal finishes.
     */
    private MappingSourceInternal mappingSourceInternal;
    private MappingTargetInternal mappingTargetInternal;

    public DCOMappingSpiRemovedElementImpl(HomeDeviceSpiInternal deviceSpiInternal,
                                           DeviceClassObjectSpiInternal dcoSpiInternal,
                                           HDMSpiDeviceManager spiDeviceManager,
                                           SpiMappingManager spiMappingManager)
    {
        this.spiDeviceManager = spiDeviceManager;
        this.spiMappingManager = spiMappingManager;
        this.dcoSpiInternal = dcoSpiInternal;
        // The cast throws ClassCastException at construction for any other HomeDeviceSpiInternal
        // implementation.
        this.deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
    }

    @Override
    public void removeDCOSpiInternal()
    {
        Object[] mappingSourceTarget = spiMappingManager.deviceClassObjectSpiRemoved(dcoSpiInternal);
        // Null means the removed object has no mapping, so the mapping fields stay null and the
        // finishing call skips dispose.
        if (mappingSourceTarget == null)
        {
            return;
        }
        // The manager's array holds the target at index 0 and the source at index 1.
        mappingTargetInternal = (MappingTargetInternal) mappingSourceTarget[0];
        mappingSourceInternal = (MappingSourceInternal) mappingSourceTarget[1];

        try
        {
            targetDCOSpiInternal = deviceSpiImpl.deviceClassObjectRemoved(
                                                 ((DeviceClassObjectSpi) mappingTargetInternal
                                                  .getDeviceClassObjectSpiInternal().getDeviceClassObjectSpi()));
        }
        catch (HomeDeviceInternalException he)
        {
            // The failure is only logged; the mapping fields are already set, so the finishing
            // call still disposes the mapping.
            HDMSpiLog.errorMapping(he.getMessage(), he);
        }
        // Without a removed target object, the device manager is not notified.
        if (targetDCOSpiInternal == null)
        {
            return;
        }
        spiDeviceManager.deviceClassObjectRemoved(deviceSpiImpl, targetDCOSpiInternal);
    }

    @Override
    public HomeDeviceSpiInternal getHomeDeviceSpiInternal()
    {
        return deviceSpiImpl;
    }

    @Override
    public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal()
    {
        return targetDCOSpiInternal;
    }

    @Override
    public void deviceClassObjectSpiRemovedFinished()
    {
        // Skips dispose when removeDCOSpiInternal was never called or found no mapping.
        if (mappingTargetInternal == null)
        {
            return;
        }
        spiMappingManager.dispose(mappingTargetInternal, mappingSourceInternal);
    }
}
