/*
 * Changes a device's API vendor. setValue writes into the internal device and calls
 * deviceApiPropertyChanged only when the setter says a store is needed. fireEvent reports the old
 * and new vendors.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

public class HomeDeviceApiVendorChange
extends HomeDeviceApiPropertyChange<String> {
    
    public HomeDeviceApiVendorChange(HomeDeviceImpl device, String vendor) {
        super(device, vendor);
    }
    
    @Override
    public String getCurrentValue() {
        return device.getVendor();
    }
    
    @Override
    public void setValue() {
        boolean hasToStore = device.getDeviceInternal().setApiVendor(value);
        if (hasToStore) {
            device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
        }
    }
    
    @Override
    public boolean equals(String oldValue, String newValue) {
        // Null-safe content comparison; two nulls are equal.
        return oldValue == newValue || (oldValue != null && oldValue.equals(newValue));
    }
    
    @Override
    public void fireEvent(String oldValue, String newValue) {
        device.getDeviceManager().deviceVendorChanged(
                device.getDeviceInternal(), oldValue, newValue);
    }
}
