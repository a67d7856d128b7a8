/*
 * Serves the DeviceConfigAdminSpi service by forwarding every call to one ConfigurationManager,
 * which holds the configurations and the shared lock.
 */
package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminCallback;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi;

import java.util.Set;

/**
 * The DeviceConfigAdminSpiImpl is an implementation of the {@link com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi}
 *
 */
public class DeviceConfigAdminSpiImpl implements DeviceConfigAdminSpi{

    private final ConfigurationManager manager;

    public DeviceConfigAdminSpiImpl(ConfigurationManager configManager){
        this.manager = configManager;
    }

    /**
     * @see com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi#getConfigurations()
     */
    public Set<DeviceConfiguration> getConfigurations(){
        // Returns an unmodifiable snapshot; the manager throws IllegalStateException once it is
        // closed.
        return manager.getConfigurations();
    }

    /**
     * @see com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi#getConfiguration(ConfigurationInfo)
     */
    public DeviceConfiguration getConfiguration(ConfigurationInfo configurationInfo){
        // The info supplies the UID to look up, and its version must equal the stored one or null
        // is returned; configurationInfo must not be null.
        return manager.getConfiguration(configurationInfo, configurationInfo.getUID());
    }

    /**
     * @see com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi#getConfiguration(String)
     */
    public DeviceConfiguration getConfiguration(String uid) {
        return manager.getConfiguration(uid);
    }

    /**
     * @see com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi#setCallback(DeviceConfigAdminCallback)
     */
    public void setCallback(DeviceConfigAdminCallback callback) {
        // The callback is only kept in the manager, which uses it to report added and updated
        // configurations and drops it on close.
        manager.setCallback(callback);
    }

}
