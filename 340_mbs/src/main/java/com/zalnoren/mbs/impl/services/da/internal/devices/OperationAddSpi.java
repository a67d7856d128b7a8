/*
 * Accessors for the data used when adding one SPI device: adapter, identifiers, descriptive
 * metadata, properties, tags, attributes, related device internals, device-class-object data and
 * mapping creation data. setMappingsInitialized is paired with hasMappingsInitialized to record
 * and query mapping setup.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.Set;

public interface OperationAddSpi {
    
    public AdapterInternal getAdapterInternal();
    
    public String getAdapterName();
    
    public String getSpiUID();
    
    public String getInitialUID();
    
    public String getSpiName();
    
    public String getSpiVendor();
    
    public String getSpiVersion();
    
    public String getSpiType();
    
    public DAPropertyArray<String> getSpiProperties();
    
    public Set<String> getSpiTags();
    
    public DAPropertyArray<Object> getSpiAttributes();
    
    public HomeDeviceSpiInternal getHomeDeviceSpiInternal();
    
    public HomeDeviceSpiInternal getParentDeviceSpiInternal();
    
    public HomeDeviceSpiInternal getExistingHomeDeviceSpiInternal();
    
    /**
     * Reports whether an existing device reference is present, alongside
     * getExistingHomeDeviceSpiInternal.
     */
    public boolean hasExistingDeviceSpiReference();
    
    public HomeDeviceSpiInternal getAddingHomeDeviceSpiInternal();
    
    public boolean hasAddingDeviceSpiReference();
    
    public DeviceClassObjectSpiAddingData[] getDCOSpiData();
    
    public void setMappingsInitialized();
    
    public boolean hasMappingsInitialized();
    
    public MappingCreateDataInternal[] getMappingCreateDataInternal();
    
    /**
     * Returns entries reported as invalid, kept apart from the array of
     * getMappingCreateDataInternal().
     */
    public MappingCreateDataInternal[] getInvalidMappingCreateDataInternal();
    
    /**
     * Returns one mapping create entry by device class object; the overload below selects by unit
     * string.
     */
    public MappingCreateDataInternal getMappingCreateDataInternal(DeviceClassObjectSpiInternal dcoSpiInternal);
    
    public MappingCreateDataInternal getMappingCreateDataInternal(String unit);
}
