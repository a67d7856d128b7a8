/*
 * Base for one device's API property changes, holding the device and the requested value. A device
 * whose status code is REMOVED counts as not prepared. Its internal object is returned as the
 * device being configured.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDevicePropertyChange;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;

public abstract class HomeDeviceApiPropertyChange<V>
implements HomeDevicePropertyChange<V> {
    
    protected HomeDeviceImpl device;
    protected V value;
    
    
    protected HomeDeviceApiPropertyChange(HomeDeviceImpl device, V value) {
        this.device = device;
        this.value = value;
    }
    
    @Override
    public final boolean isNotPrepared() {
        return device.getDeviceInternal().getStatus().getCode() == StatusCodeInternal.REMOVED;
    }
    
    @Override
    public final HomeDeviceInternal getConfiguringDeviceInternal() {
        return device.getDeviceInternal();
    }
}
