/*
 * Declares the OSGi KnxDeviceClassProvider component for KnxShutterBlind, publishing name and
 * deviceClass properties and passing the provider name and type up to the superclass constructor.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxShutterBlind;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Shutter Blind",
    "deviceClass:String=" + KnxShutterBlindProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxShutterBlindProvider extends AbstractKnxDeviceClassExtendedProvider<KnxShutterBlind> {
    // Matches the literal in the annotation's name property; changing one without the other makes
    // the two names differ.
    protected static final String PROVIDER_NAME = "Shutter Blind";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.ShutterBlind";

    public KnxShutterBlindProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxShutterBlind.class);
    }
}
