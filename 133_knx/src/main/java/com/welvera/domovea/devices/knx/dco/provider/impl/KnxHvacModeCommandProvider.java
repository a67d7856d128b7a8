/*
 * Publishes the HVAC mode command device class as an OSGi provider, instantiating
 * KnxHvacModeCommand for each device; the abstract base handles the rest.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxHvacModeCommand;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxHvacModeCommand implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=HVAC Mode Command",
        "deviceClass:String=com.welvera.domovea.devices.dco.HvacModeCommand" })
public class KnxHvacModeCommandProvider extends AbstractKnxDeviceClassExtendedProvider<KnxHvacModeCommand> {
    protected static final String PROVIDER_NAME = "HVAC Mode Command";
    // Duplicates the deviceClass component property value, so the two strings must change
    // together.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.HvacModeCommand";

    public KnxHvacModeCommandProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxHvacModeCommand.class);
    }
}
