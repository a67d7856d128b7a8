/*
 * Exposes an OSGi KnxDeviceClassProvider component that ties the provider name and full device
 * class name to the KnxLongCommand type through its superclass.
 */
package com.welvera.domovea.devices.knx.dco.provider.impl;

import com.welvera.domovea.devices.knx.dco.provider.deviceclasses.KnxLongCommand;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import org.osgi.service.component.annotations.Component;

@Component(service = KnxDeviceClassProvider.class, property = {
    "name:String=Long Command",
    "deviceClass:String=" + KnxLongCommandProvider.DEVICE_CLASS_FULL_NAME
})
public class KnxLongCommandProvider extends AbstractKnxDeviceClassExtendedProvider<KnxLongCommand> {
    // The annotation spells this name out as a literal instead of using the constant, so both must
    // be edited together.
    protected static final String PROVIDER_NAME = "Long Command";
    protected static final String DEVICE_CLASS_FULL_NAME = "com.welvera.domovea.devices.dco.LongCommand";

    public KnxLongCommandProvider() throws IllegalAccessException {
        super(PROVIDER_NAME, KnxLongCommand.class);
    }
}
