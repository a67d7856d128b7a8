/*
 * Registers a provider named Common Dimmer for the dimmer device class, with KnxDimmer as
 * implementation and the abstract base doing all work.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxDimmer;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxDimmer implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Common Dimmer",
        "deviceClass:String=com.welvera.domovea.devices.dco.Dimmer" })
public class KnxDimmerProvider extends AbstractKnxDeviceClassExtendedProvider<KnxDimmer> {
    // Matches the component's name property, Common Dimmer, and becomes the base provider's name.
    protected static final String PROVIDER_NAME = "Common Dimmer";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.Dimmer";

    public KnxDimmerProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxDimmer.class);
    }
}
