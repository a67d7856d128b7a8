/*
 * Registers the KnxRoomTemperatureSetpointCommand provider as an OSGi KnxDeviceClassProvider
 * component; its annotation publishes the provider name and device class as String properties, and
 * the constructor forwards the same name and the type to the shared superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxRoomTemperatureSetpointCommand;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Room Temperature Setpoint Command",
    "deviceClass:String=" + KnxRoomTemperatureSetpointCommandProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxRoomTemperatureSetpointCommandProvider
    extends AbstractKnxDeviceClassExtendedProvider<KnxRoomTemperatureSetpointCommand> {
    // The annotation's name property repeats this value as a literal, so keep the two in step.
    protected static final String PROVIDER_NAME = "Room Temperature Setpoint Command";
    protected static final String DEVICE_CLASS_FULL_NAME =
        "com.welvera.domovea.devices.dco.RoomTemperatureSetpointCommand";

    public KnxRoomTemperatureSetpointCommandProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxRoomTemperatureSetpointCommand.class);
    }
}
