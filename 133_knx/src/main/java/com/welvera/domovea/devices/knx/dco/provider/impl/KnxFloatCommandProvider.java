/*
 * Publishes the float command device class as an OSGi provider; each device becomes a
 * KnxFloatCommand built reflectively by the inherited code.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxFloatCommand;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxFloatCommand implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Float Command",
        "deviceClass:String=com.welvera.domovea.devices.dco.FloatCommand" })
public class KnxFloatCommandProvider extends AbstractKnxDeviceClassExtendedProvider<KnxFloatCommand> {
    protected static final String PROVIDER_NAME = "Float Command";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.FloatCommand";

    // Passes the fixed provider name and implementation class; the base derives the interface and
    // datapoint names from KnxFloatCommand.
    public KnxFloatCommandProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxFloatCommand.class);
    }
}
