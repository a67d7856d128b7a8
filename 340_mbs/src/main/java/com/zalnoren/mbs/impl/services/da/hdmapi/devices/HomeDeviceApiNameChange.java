/*
 * Changes a device's API name. setValue writes the name into the internal device and notifies the
 * device manager only when the setter reports that the device must be stored. fireEvent reports
 * the old and new names together with this change object.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

public class HomeDeviceApiNameChange
extends HomeDeviceApiPropertyChange<String> {
    
    public HomeDeviceApiNameChange(HomeDeviceImpl device, String name) {
        super(device, name);
    }
    
    @Override
    public String getCurrentValue() {
        return device.getName();
    }
    
    @Override
    public void setValue() {
        boolean hasToStore = device.getDeviceInternal().setApiName(value); 
        if (hasToStore) {
            device.getDeviceManager().deviceApiPropertyChanged(device.getDeviceInternal());
        }
    }
    
    @Override
    public boolean equals(String oldValue, String newValue) {
        // Two nulls count as equal; null and any string do not.
        return oldValue == newValue || (oldValue != null && oldValue.equals(newValue));
    }
    
    @Override
    public void fireEvent(String oldValue, String newValue) {
        device.getDeviceManager().deviceNameChanged(
                this, device.getDeviceInternal(), oldValue, newValue);
    }
}
