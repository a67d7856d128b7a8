/*
 * Registers, as an OSGi Declarative Services component offering KnxDeviceClassProvider, a provider
 * that gives its superclass the display name and the KnxHvacModeStatus type, and publishes the
 * name and full device class name as service properties.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxHvacModeStatus;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=HVAC Mode Status",
    "deviceClass:String=" + KnxHvacModeStatusProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxHvacModeStatusProvider extends AbstractKnxDeviceClassExtendedProvider<KnxHvacModeStatus> {
    protected static final String PROVIDER_NAME = "HVAC Mode Status";
    // The annotation reads this value, so it must remain a compile-time constant.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.HvacModeStatus";

    public KnxHvacModeStatusProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxHvacModeStatus.class);
    }
}
