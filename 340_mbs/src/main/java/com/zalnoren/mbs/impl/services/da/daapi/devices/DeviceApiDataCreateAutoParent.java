/*
 * Supplies the init() step for an automatically added parent device. It generates the UID from the
 * SPI device, takes its tags read-only, and builds the merged attributes without user-supplied API
 * attributes. It can also hold the DeviceImpl that is later attached to this data.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;

import java.util.Collections;
import java.util.Set;

public class DeviceApiDataCreateAutoParent extends DeviceApiDataCreateAuto {
    
    /**
     * Stays null until setDevice is called; nothing in this class sets it otherwise.
     */
    private DeviceImpl device = null;

    public DeviceApiDataCreateAutoParent(DAPropertyManager propertyManager, DAApiDeviceManager apiDeviceManager, HomeDeviceSpiInternal deviceSpiInternal, OperationAddingSpiDevice operationAdding, OperationAddSpi operationAddSpi) {
        super(propertyManager, apiDeviceManager, deviceSpiInternal, operationAdding, operationAddSpi);
    }

    @Override
    protected void init() {
        uid = DAApiUtility.createDeviceUID(deviceSpiInternal);
        // The UID is always generated here, never supplied by a user.
        isUserUID = false;
        Set<String> spiTags = deviceSpiInternal.getSpiTags();
        // With no SPI tags, a shared empty set is used; otherwise the SPI set is exposed through
        // an unmodifiable view rather than copied.
        if (spiTags == null) {
            tags = CommonUtility.emptySet();
        } else {
            tags = Collections.unmodifiableSet(spiTags);
        }
        // apiAttributes is null at this point, because the superclass constructor cleared it, so
        // only SPI, vendor and adapter data feed the attributes.
        DeviceAttributesInternal deviceAttributes = new DeviceAttributesInternal(propertyManager, null, deviceSpiInternal, null, apiAttributes);
        deviceAttributes.create();
        attributes = deviceAttributes.getAttributes();
    }
    
    public void setDevice(DeviceImpl device) {
        this.device = device;
    }
    
    public DeviceImpl getDevice() {
        return device;
    }
}
