/*
 * Publishes the generic read device class as an OSGi KnxDeviceClassProvider, creating
 * KnxGenericDcoRead objects; the abstract base handles datapoints, defaults and instantiation.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxGenericDcoRead;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended for Generic Read DeviceClass instances using KnxGenericDcoRead
 * implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Generic Dco Read",
        "deviceClass:String=com.welvera.domovea.devices.dco.GenericDcoRead" })
public class KnxGenericDcoReadProvider extends AbstractKnxDeviceClassExtendedProvider<KnxGenericDcoRead> {
    // Repeats the name component property, Generic Dco Read, and is passed to the base
    // constructor.
    protected static final String PROVIDER_NAME = "Generic Dco Read";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.GenericDcoRead";

    public KnxGenericDcoReadProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxGenericDcoRead.class);
    }
}
