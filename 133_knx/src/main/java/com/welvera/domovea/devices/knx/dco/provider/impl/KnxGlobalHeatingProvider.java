/*
 * Exposes the global heating device class as an OSGi component whose devices are KnxGlobalHeating
 * instances built by the inherited base logic.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxGlobalHeating;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxGlobalHeating implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Global Heating",
        "deviceClass:String=com.welvera.domovea.devices.dco.GlobalHeating" })
public class KnxGlobalHeatingProvider extends AbstractKnxDeviceClassExtendedProvider<KnxGlobalHeating> {
    protected static final String PROVIDER_NAME = "Global Heating";
    // Holds the same class name as the deviceClass property in the component annotation.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.GlobalHeating";

    public KnxGlobalHeatingProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxGlobalHeating.class);
    }
}
