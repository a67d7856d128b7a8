/*
 * Registers an OSGi KnxDeviceClassProvider service for the KnxOnOff type, advertising name and
 * deviceClass properties and giving the superclass the same name.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxOnOff;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Common On/Off",
    "deviceClass:String=" + KnxOnOffProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxOnOffProvider extends AbstractKnxDeviceClassExtendedProvider<KnxOnOff> {
    protected static final String PROVIDER_NAME = "Common On/Off";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.OnOff";

    // An IllegalAccessException from the superclass constructor propagates out of this
    // constructor.
    public KnxOnOffProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxOnOff.class);
    }
}
