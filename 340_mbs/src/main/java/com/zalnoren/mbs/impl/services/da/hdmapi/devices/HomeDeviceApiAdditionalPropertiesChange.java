/*
 * Applies a full replacement of a device's API additional properties. setValue hands the array to
 * the internal device and keeps the setter's boolean result for equals. The device is stored only
 * when that result is false and the device is visible. fireEvent reports the old and new arrays to
 * the device manager.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

public class HomeDeviceApiAdditionalPropertiesChange
extends HomeDeviceApiPropertyChange<DAPropertyArray<String>> {
    
    /**
     * Result of the latest setValue call. It is false until setValue has run, and equals returns
     * it without looking at its arguments.
     */
    private boolean equals;
    
    public HomeDeviceApiAdditionalPropertiesChange(HomeDeviceImpl device, DAPropertyArray<String> value) {
        super(device, value);
    }
    
    @Override
    public DAPropertyArray<String> getCurrentValue() {
        return device.getDeviceInternal().getApiProperties();
    }
    
    @Override
    public void setValue() {
        HomeDeviceInternal deviceInternal = device.getDeviceInternal();
        equals = deviceInternal.setApiProperties(value);
        if (equals) {
            return;
        }
        // A hidden device is changed in memory but is not passed to storeDevice.
        if (deviceInternal.isVisible()) {
            device.getDeviceManager().storeDevice(deviceInternal);
        }
    }
    
    @Override
    public boolean equals(DAPropertyArray<String> oldValue, DAPropertyArray<String> newValue) {
        return equals;
    }
    
    @Override
    public void fireEvent(DAPropertyArray<String> oldValue, DAPropertyArray<String> newValue) {
        device.getDeviceManager().deviceApiAdditionalPropertiesChanged(device.getDeviceInternal(), oldValue, newValue);
    }
}
