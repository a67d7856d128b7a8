/*
 * Holds device API data restored from stored values. set() fills the identity fields, API
 * attributes, item UIDs and configuration info. create() then computes the merged attributes from
 * the internal device and its SPI data, so it must run after set().
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import java.util.HashMap;
import java.util.Set;

public class DeviceApiDataLoaded extends DeviceApiData {

    /**
     * Fields are assigned as given, with no null checks; item API data and adding UIDs are always
     * cleared.
     */
    public void set(String uid, boolean isUserUID, Set<String> tags, DAPropertyArray<Object> apiAttributes, HashMap<String, String> itemUIDs, ConfigurationInfo configurationInfo) {
        this.uid = uid;
        this.isUserUID = isUserUID;
        this.tags = tags;
        this.apiAttributes = apiAttributes;
        
        this.itemsApiData = null;
        this.addingUIDs = null;
        this.itemUIDs = itemUIDs;
        this.configurationInfo = configurationInfo;
    }
    
    /**
     * Uses the apiAttributes stored by set(), so calling it before set() merges no API attributes.
     */
    public void create(DAPropertyManager propertyManager, HomeDeviceInternal deviceInternal) {
        HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
        DeviceAttributesInternal deviceAttributes = new DeviceAttributesInternal(propertyManager, 
                deviceSpiInternal.getAdapterName(), deviceSpiInternal.getAdapterVersion(),
                deviceInternal.getVendor(), deviceInternal.getVersion(),
                apiAttributes, 
                deviceSpiInternal.getSpiAttributes(), deviceSpiInternal.getSpiProperties(),
                deviceInternal.getApiProperties());
        deviceAttributes.create();
        attributes = deviceAttributes.getAttributes();
    }
}
