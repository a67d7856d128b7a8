package com.zalnoren.mbs.services.hdm.hooks;

import java.util.Map;

import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

/**
 * A hook, registered as a service, that checks changes of home devices before they are made; it throws a
 * runtime exception to refuse one.
 */
public interface HomeDeviceValidateHook {

    /**
     * Checks the properties of a device the adapter is about to add; throw to refuse the device.
     */
    void validateAddingProperties(ProtocolAdapterInfo adapter, Map<String, Object> properties);

    /**
     * A device's own property values are strings, unlike the Object values of device class
     * properties.
     */
    void validateProperty(HomeDevice device, String propertyName, String propertyValue);

    void validateDCOProperty(HomeDevice device, DeviceClassObject dco, String propertyName, Object propertyValue);

    void validateDCOOperation(HomeDevice device, DeviceClassObject dco, String operationName, Object[] arguments);
}
