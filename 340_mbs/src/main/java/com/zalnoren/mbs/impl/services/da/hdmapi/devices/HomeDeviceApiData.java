/*
 * Holds a device UID, which stays null until a subclass's create method sets it.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

public class HomeDeviceApiData {
    
    protected String deviceUID;
    
    
    public String getDeviceUID() {
        return deviceUID;
    }
}
