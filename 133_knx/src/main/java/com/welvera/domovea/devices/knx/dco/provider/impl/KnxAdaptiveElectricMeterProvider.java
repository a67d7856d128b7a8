/*
 * Publishes a KnxDeviceClassProvider component for the electric meter device class, backed by
 * KnxAdaptiveElectricMeter; datapoint matching, defaults and instance creation all come from the
 * abstract base.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxAdaptiveElectricMeter;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxAdaptiveElectricMeter implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Electric Meter",
        "deviceClass:String=com.welvera.domovea.devices.dco.ElectricMeter" })
public class KnxAdaptiveElectricMeterProvider extends AbstractKnxDeviceClassExtendedProvider<KnxAdaptiveElectricMeter> {
    // Same text as the component's name property; the constructor passes it to the base as the
    // provider name.
    protected static final String PROVIDER_NAME = "Electric Meter";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.ElectricMeter";

    public KnxAdaptiveElectricMeterProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxAdaptiveElectricMeter.class);
    }
}
