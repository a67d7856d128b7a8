/*
 * Declares the KnxDeviceClassProvider component for KnxLongSensor; the component annotation
 * publishes name and deviceClass properties, and the constructor forwards the name and type to the
 * superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxLongSensor;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Long Sensor",
    "deviceClass:String=" + KnxLongSensorProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxLongSensorProvider extends AbstractKnxDeviceClassExtendedProvider<KnxLongSensor> {
    protected static final String PROVIDER_NAME = "Long Sensor";
    // The service properties also read this value, so changing it changes what the deviceClass
    // property advertises.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.LongSensor";

    public KnxLongSensorProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxLongSensor.class);
    }
}
