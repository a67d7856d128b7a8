/*
 * Sets one named API additional property on a device through the DA property manager. The device
 * is persisted through the device manager only when the setter returns false and the device is
 * visible. fireEvent reports the property name with the requested value.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

public class HomeDeviceApiAdditionalPropertyChange
extends HomeDeviceApiPropertyChange<String> {
    
    private String property;
    /**
     * Holds the setter's result from the latest setValue and is false before setValue runs; equals
     * ignores its arguments and returns this.
     */
    private boolean equals;
    
    public HomeDeviceApiAdditionalPropertyChange(HomeDeviceImpl device, String property, String value) {
        super(device, value);
        this.property = property;
    }
    
    @Override
    public String getCurrentValue() {
        // only the property being set matters, so no current value is returned
        return null;
    }
    
    @Override
    public void setValue() {
        HomeDeviceInternal deviceInternal = device.getDeviceInternal();
        equals = deviceInternal.setApiProperty(
            device.getApiDeviceManager().getDA().getDAPropertyManager(), property, value);
        if (equals) {
            return;
        }
        if (deviceInternal.isVisible()) {
            device.getDeviceManager().storeDevice(deviceInternal);
        }
    }
    
    @Override
    public boolean equals(String oldValue, String newValue) {
        // result of the last setValue() for the property being set
        return equals;
    }
    
    @Override
    public void fireEvent(String oldValue, String newValue) {
        // Reports the property name together with the value given to the constructor.
        device.getDeviceManager().deviceApiAdditionalPropertyChanged(device.getDeviceInternal(), property, value);
    }
}
