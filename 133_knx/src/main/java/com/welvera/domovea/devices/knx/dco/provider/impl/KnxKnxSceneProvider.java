/*
 * Publishes an OSGi component under KnxDeviceClassProvider whose service properties carry the name
 * and the device class string, while the constructor passes the same name and the KnxKnxScene type
 * to the shared superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxKnxScene;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Knx Scene",
    "deviceClass:String=" + KnxKnxSceneProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxKnxSceneProvider extends AbstractKnxDeviceClassExtendedProvider<KnxKnxScene> {
    protected static final String PROVIDER_NAME = "Knx Scene";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.KnxScene";

    // Declares IllegalAccessException so that one thrown by the superclass constructor can pass
    // out of this one.
    public KnxKnxSceneProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxKnxScene.class);
    }
}
