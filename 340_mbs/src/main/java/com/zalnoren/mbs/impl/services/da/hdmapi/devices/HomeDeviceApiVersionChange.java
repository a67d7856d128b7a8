/*
 * Changes a device's API version. setValue writes the version into the internal device and
 * notifies the device manager only when the setter returns true. fireEvent passes the old and new
 * versions on.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

public class HomeDeviceApiVersionChange
extends HomeDeviceApiPropertyChange<String> {
    
    public HomeDeviceApiVersionChange(HomeDeviceImpl device, String version) {
        super(device, version);
    }
    
    @Override
    public String getCurrentValue() {
        return device.getVersion();
    }
    
    @Override
    public void setValue() {
        boolean hasToStore = device.getDeviceInternal().setApiVersion(value);
        if (hasToStore) {
            device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
        }
    }
    
    @Override
    public boolean equals(String oldValue, String newValue) {
        // Equal content or two nulls count as no change.
        return oldValue == newValue || (oldValue != null && oldValue.equals(newValue));
    }
    
    @Override
    public void fireEvent(String oldValue, String newValue) {
        device.getDeviceManager().deviceVersionChanged(
                device.getDeviceInternal(), oldValue, newValue);
    }
}
