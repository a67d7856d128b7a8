/*
 * Supplies the service activator that hands the older alias list to Activator and creates
 * DeviceClassProviderImpl as the device class provider.
 */
package com.zalnoren.mbs.impl.services.da.def;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassProvider;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.loader.def.DeviceClassProviderImpl;

/**
 * Activator for the service.
 */
public class ActivatorDef extends Activator {

	/**
	 * Comma separated aliases from older versions of hdm.
	 */
	private static final String OLD_ALIASES = "com.zalnoren.mbs.services.hdm.core, com.zalnoren.mbs.hdm.core";
	
    public ActivatorDef() {
        super(OLD_ALIASES);
    }

    /**
     * @see com.zalnoren.mbs.impl.services.da.internal.Activator#getDeviceClassProvider()
     */
    public DeviceClassProvider getDeviceClassProvider() {
        // A new provider instance is created on every call.
        return new DeviceClassProviderImpl();
    }
}
