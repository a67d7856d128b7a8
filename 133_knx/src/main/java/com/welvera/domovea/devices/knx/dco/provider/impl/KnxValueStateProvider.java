/*
 * Exposes an OSGi KnxDeviceClassProvider component for KnxValueState; the annotation advertises
 * name and deviceClass, and the constructor hands the name and type to the superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxValueState;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=ValueState",
    "deviceClass:String=" + KnxValueStateProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxValueStateProvider extends AbstractKnxDeviceClassExtendedProvider<KnxValueState> {
    // The annotation's name literal spells out this same value, so both must change together.
    protected static final String PROVIDER_NAME = "ValueState";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.ValueState";

    public KnxValueStateProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxValueState.class);
    }
}
