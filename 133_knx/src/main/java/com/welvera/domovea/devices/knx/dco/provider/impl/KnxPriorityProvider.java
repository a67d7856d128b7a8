/*
 * Offers a KnxDeviceClassProvider OSGi component that binds the Priority provider name and its
 * device class string to the KnxPriority type passed to the superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxPriority;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Priority",
    "deviceClass:String=" + KnxPriorityProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxPriorityProvider extends AbstractKnxDeviceClassExtendedProvider<KnxPriority> {
    protected static final String PROVIDER_NAME = "Priority";
    // Must stay a constant expression because the component annotation concatenates it into a
    // property.
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.Priority";

    public KnxPriorityProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxPriority.class);
    }
}
