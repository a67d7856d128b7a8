/*
 * Registers the KnxRoomTemperatureSetpointStatus provider as an OSGi KnxDeviceClassProvider
 * component, publishing its name and device class as String properties and passing the name and
 * type to the superclass constructor.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxRoomTemperatureSetpointStatus;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Room Temperature Setpoint Status",
    "deviceClass:String=" + KnxRoomTemperatureSetpointStatusProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxRoomTemperatureSetpointStatusProvider
    extends AbstractKnxDeviceClassExtendedProvider<KnxRoomTemperatureSetpointStatus> {
    protected static final String PROVIDER_NAME = "Room Temperature Setpoint Status";
    // Concatenated into the deviceClass property, so it must remain a compile-time constant
    // String.
    protected static final String DEVICE_CLASS_FULL_NAME =
        "com.welvera.domovea.devices.dco.RoomTemperatureSetpointStatus";

    public KnxRoomTemperatureSetpointStatusProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxRoomTemperatureSetpointStatus.class);
    }
}
