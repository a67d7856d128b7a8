/*
 * Registers an OSGi provider for the adaptive float sensor device class, with
 * KnxAdaptiveFloatSensor as the implementation built for each device; the inherited base does all
 * datapoint work.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxAdaptiveFloatSensor;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxAdaptiveFloatSensor implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Adaptive Float Sensor",
        "deviceClass:String=com.welvera.domovea.devices.dco.AdaptiveFloatSensor" })
public class KnxAdaptiveFloatSensorProvider extends AbstractKnxDeviceClassExtendedProvider<KnxAdaptiveFloatSensor> {
    protected static final String PROVIDER_NAME = "Adaptive Float Sensor";
    // Repeats the component's deviceClass property value, so a change to one should be mirrored in
    // the other.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.AdaptiveFloatSensor";

    public KnxAdaptiveFloatSensorProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxAdaptiveFloatSensor.class);
    }
}
