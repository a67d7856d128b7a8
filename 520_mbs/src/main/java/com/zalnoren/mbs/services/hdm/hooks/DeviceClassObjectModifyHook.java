package com.zalnoren.mbs.services.hdm.hooks;

import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A hook, registered as a service, that may change a device class property's value before it is set.
 */
public interface DeviceClassObjectModifyHook {

    /**
     * @return the value to set instead
     */
    Object modifyProperty(HomeDevice device, DeviceClassObject dco, String propertyName, Object value);
}
