/*
 * Supplies the init() step when manual items are added to a device that already exists. The UID,
 * user-UID flag and item set are copied from the DeviceImpl found for the parent SPI device. If no
 * such device exists, the object reports that it was not created.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;

public class DeviceApiDataCreateManualChild<D extends HomeDeviceDescriptorInternal> extends DeviceApiDataCreateManual<D> {
    
    /**
     * Starts true and is cleared only when init() cannot find the parent device.
     */
    private boolean isCreated = true;
    
    private DeviceItems deviceItems;
    
    public DeviceApiDataCreateManualChild(DAPropertyManager propertyManager, DAApiDeviceManager apiDeviceManager, OperationCreateManual<D> operationCreateManual) {
        super(propertyManager, apiDeviceManager, operationCreateManual);
        
        // A child adds items to an existing device, so it carries no device-level attributes of
        // its own.
        this.apiAttributes = null;
        this.attributes = null;
    }
    
    public boolean isCreated() {
        return isCreated;
    }

    @Override
    protected void init() {
        HomeDeviceSpiInternal parentDeviceSpiInternal = operationAddSpi.getParentDeviceSpiInternal();
        DeviceImpl device = apiDeviceManager.getDevice(parentDeviceSpiInternal);
        // With no existing device, uid, isUserUID and deviceItems keep their defaults, and
        // isCreated becomes false for the caller to check.
        if (device == null) {
            isCreated = false;
            return;
        }
        
        uid = device.getUID();
        isUserUID = device.isUserUID();
        deviceItems = device.getDeviceItems();
    }
    
    @Override
    public DeviceItems getDeviceItems() {
        return deviceItems;
    }
}
