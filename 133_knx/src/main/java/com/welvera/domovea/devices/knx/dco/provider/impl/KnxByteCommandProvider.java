/*
 * Publishes a provider for the byte command device class whose devices are KnxByteCommand
 * instances; the abstract base supplies every method.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxByteCommand;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxByteCommand implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Byte Command",
        "deviceClass:String=com.welvera.domovea.devices.dco.ByteCommand" })
public class KnxByteCommandProvider extends AbstractKnxDeviceClassExtendedProvider<KnxByteCommand> {
    protected static final String PROVIDER_NAME = "Byte Command";
    // Holds the same device class name as the deviceClass component property.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.ByteCommand";

    public KnxByteCommandProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxByteCommand.class);
    }
}
