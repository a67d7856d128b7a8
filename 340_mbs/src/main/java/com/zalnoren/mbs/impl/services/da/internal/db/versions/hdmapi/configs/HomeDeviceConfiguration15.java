package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * An interface representing the Home Device Configuration 
 * information.
 * 
 */
public interface HomeDeviceConfiguration15 {
    /**
     * Returns the {@link ConfigID15} associated with this 
     * configuration object.
     *
     * @return The ConfigID object related to this device configuration.
     */
    public ConfigID15 getConfigurationID();
    
    /**
     * Set all related with this OSGi specific
     * configuration data available in the Home device means.
     *
     * @param configurationData The array of configuration data available in the Home device means.
     */
    public void setConfigurationData(HomeDeviceConfigurationData9[] configurationData);
    
    /**
     * Returns all related with this OSGi specific
     * configuration data available in the Home device means.
     *
     * @return The array of configuration data available in the Home device means.
     */
    public HomeDeviceConfigurationData9[] getConfigurationData();
    
    /**
     * Returns all children configurations of this
     * configuration object.
     *
     * @return Array of child configurations, for this configuration.
     */
    public HomeDeviceConfiguration15[] getChildConfigurations();

    /**
     * Returns the {@link ConfigurationRetry9} associated with this configuration object.
     *
     * @return ConfigurationRetry data.
     */
    public ConfigurationRetry9 getConfigurationRetry();

    /**
     * Releases the object.
     */
    public void release();
}
