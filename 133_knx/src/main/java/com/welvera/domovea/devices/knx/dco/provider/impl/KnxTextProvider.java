/*
 * Registers a KnxDeviceClassProvider OSGi component for the KnxText type and publishes its
 * provider name and device class string as service properties.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxText;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Text",
    "deviceClass:String=" + KnxTextProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxTextProvider extends AbstractKnxDeviceClassExtendedProvider<KnxText> {
    protected static final String PROVIDER_NAME = "Text";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.Text";

    // Declares IllegalAccessException so that one thrown by the superclass constructor reaches the
    // caller.
    public KnxTextProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxText.class);
    }
}
