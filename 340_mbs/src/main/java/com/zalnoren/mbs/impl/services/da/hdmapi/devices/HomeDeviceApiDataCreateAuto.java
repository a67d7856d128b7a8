/*
 * Stores the SPI internal device and, only when create is called, copies that device's initial UID
 * into deviceUID.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

public class HomeDeviceApiDataCreateAuto
extends HomeDeviceApiData {
    
    private HomeDeviceSpiInternal deviceSpiInternal;
    
    public HomeDeviceApiDataCreateAuto(HomeDeviceSpiInternal deviceSpiInternal) {
        this.deviceSpiInternal = deviceSpiInternal;
    }
    
    public void create() {
        deviceUID = deviceSpiInternal.getInitialUID();
    }
}
