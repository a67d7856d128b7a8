/*
 * OSGi provider for the hot water device class that creates KnxHotWater objects, with all
 * behaviour taken from the abstract base.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxHotWater;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = { "name:String=Hot Water",
        "deviceClass:String=com.welvera.domovea.devices.dco.HotWater" })
public class KnxHotWaterProvider extends AbstractKnxDeviceClassExtendedProvider<KnxHotWater> {
    // Same text as the component's name property and used as the base provider's name.
    protected static final String PROVIDER_NAME = "Hot Water";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.HotWater";

    public KnxHotWaterProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxHotWater.class);
    }
}
