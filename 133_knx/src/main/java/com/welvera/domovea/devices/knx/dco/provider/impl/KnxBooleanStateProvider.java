/*
 * Exposes the boolean state device class through an OSGi component, building KnxBooleanState
 * objects; matching and defaults come from that class's KnxDatapoint entries via the base.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxBooleanState;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxBooleanState implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Boolean State",
        "deviceClass:String=com.welvera.domovea.devices.dco.BooleanState" })
public class KnxBooleanStateProvider extends AbstractKnxDeviceClassExtendedProvider<KnxBooleanState> {
    // Identical to the name property in the component annotation and handed to the base
    // constructor.
    protected static final String PROVIDER_NAME = "Boolean State";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.BooleanState";

    public KnxBooleanStateProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxBooleanState.class);
    }
}
