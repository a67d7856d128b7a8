/*
 * Builds API data for a device that already exists internally. Everything is computed in the
 * constructor: the UID is generated from the SPI device, the SPI tags are exposed read-only, and
 * the attributes are merged from the internal device and the SPI data. Item data, adding UIDs,
 * item UIDs and configuration info stay null.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

import java.util.Collections;
import java.util.Set;

public class DeviceApiDataInternal extends DeviceApiData {
    
    private DAPropertyManager propertyManager;
    
    private HomeDeviceInternal deviceInternal;
    
    private HomeDeviceSpiInternal deviceSpiInternal;
    
    public DeviceApiDataInternal(DAPropertyManager propertyManager, HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal) {
        this.propertyManager = propertyManager;
        this.deviceInternal = deviceInternal;
        this.deviceSpiInternal = deviceSpiInternal;
        
        // Cleared before init() so the attribute builder receives no API attributes.
        this.apiAttributes = null;
        this.itemsApiData = null;
        this.addingUIDs = null;
        this.itemUIDs = null;
        this.configurationInfo = null;
        
        // Called last, after the collaborators are stored, because init() reads propertyManager
        // and both device objects.
        init();
    }
    
    private void init() {
        uid = DAApiUtility.createDeviceUID(deviceSpiInternal);
        isUserUID = false;
        Set<String> spiTags = deviceSpiInternal.getSpiTags();
        if (spiTags == null) {
            tags = CommonUtility.emptySet();
        } else {
            tags = Collections.unmodifiableSet(spiTags);
        }
        DeviceAttributesInternal deviceAttributes = new DeviceAttributesInternal(propertyManager, deviceInternal, deviceSpiInternal, null, apiAttributes);
        deviceAttributes.create();
        attributes = deviceAttributes.getAttributes();
    }
}
