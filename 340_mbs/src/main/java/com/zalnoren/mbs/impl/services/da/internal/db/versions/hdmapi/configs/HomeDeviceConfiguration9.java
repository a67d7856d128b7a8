package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * Provides method to access to configurations. 
 * 
 * <p>Note: All string used in the device configuration data 
 * and not used in the corresponding part of the protocol 
 * should be in UTF-8 or ASCII format. 
 */

public interface HomeDeviceConfiguration9 {    
    /**
     * Returns the name of the configuration.
     * 
     * @return The name of the OSGi configuration.
     */
    public String getConfigurationName();

    /**
     * Sets the configuration data. 
     * @param configurationData The array of configuration data.
     */
    public void setConfigurationData(HomeDeviceConfigurationData9[] configurationData);
    
    /**
     * Returns the configuration data array, or null when none is set. When it is non-null, the
     * serializer writes each element.
     */
    public HomeDeviceConfigurationData9[] getConfigurationData();
    
    /**
     * Returns all sub configuration of this configuration object.
     * 
     * @return Array of sub configurations, for this configuration.
     */
    public HomeDeviceConfiguration9[] getChildConfigurations();

    /**
     * Returns the ConfigurationRetry data.
     * 
     * @return ConfigurationRetry data.
     */
    public ConfigurationRetry9 getConfigurationRetry();

    /**
     * Clean all not necessary references inside the object 
     * (like pools etc.) 
     */
    public void release();
}
