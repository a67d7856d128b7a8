/*
 * OSGi provider for the generic write device class, backed by KnxGenericDcoWrite; datapoint
 * matching and object creation are inherited unchanged.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxGenericDcoWrite;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

/**
 * Provide extended KnxDeviceClassExtended instances using KnxGenericDcoWrite implementation.
 */
@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Generic Dco Write",
        "deviceClass:String=com.welvera.domovea.devices.dco.GenericDcoWrite" })
public class KnxGenericDcoWriteProvider extends AbstractKnxDeviceClassExtendedProvider<KnxGenericDcoWrite> {
    protected static final String PROVIDER_NAME = "Generic Dco Write";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.GenericDcoWrite";

    // Any IllegalAccessException from the base's inspection of KnxGenericDcoWrite escapes and
    // aborts construction.
    public KnxGenericDcoWriteProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxGenericDcoWrite.class);
    }
}
