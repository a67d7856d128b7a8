/*
 * Changes a device's API type. setValue writes the type into the internal device and calls
 * deviceApiPropertyChanged only when the setter returns true. fireEvent passes the old and new
 * types to the device manager.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

public class HomeDeviceApiTypeChange
extends HomeDeviceApiPropertyChange<String> {
    
    public HomeDeviceApiTypeChange(HomeDeviceImpl device, String type) {
        super(device, type);
    }
    
    @Override
    public String getCurrentValue() {
        return device.getType();
    }
    
    @Override
    public void setValue() {
        boolean hasToStore = device.getDeviceInternal().setApiType(value);
        if (hasToStore) {
            device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
        }
    }
    
    @Override
    public boolean equals(String oldValue, String newValue) {
        // Strings with equal content, or two nulls, count as equal.
        return oldValue == newValue || (oldValue != null && oldValue.equals(newValue));
    }
    
    @Override
    public void fireEvent(String oldValue, String newValue) {
        device.getDeviceManager().deviceTypeChanged(
                device.getDeviceInternal(), oldValue, newValue);
    }
}
