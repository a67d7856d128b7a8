/*
 * Registers a provider for the heating zone device class, building KnxHeatingZone objects; the
 * abstract base supplies matching, defaults and creation.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxHeatingZone;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxHeatingZone implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Heating Zone",
        "deviceClass:String=com.welvera.domovea.devices.dco.HeatingZone" })
public class KnxHeatingZoneProvider extends AbstractKnxDeviceClassExtendedProvider<KnxHeatingZone> {
    protected static final String PROVIDER_NAME = "Heating Zone";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.HeatingZone";

    // The base derives the interface and datapoint lists from KnxHeatingZone during this call.
    public KnxHeatingZoneProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxHeatingZone.class);
    }
}
