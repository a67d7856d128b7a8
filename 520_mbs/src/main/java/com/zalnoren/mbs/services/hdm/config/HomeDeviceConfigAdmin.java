package com.zalnoren.mbs.services.hdm.config;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A provider of home device configurations, registered as a service; it tells the handler it is given about the
 * configurations it has.
 */
public interface HomeDeviceConfigAdmin {

    /**
     * @param handler the home device manager's handler, or null when the manager leaves
     */
    void setConfigurationHandler(HomeDeviceConfigHandler handler);

    /**
     * True if the provider has at least one configuration to give out.
     */
    boolean hasConfigurations();

    /**
     * @param configurationID the ID of the configuration a device has, or null
     * @return true if a newer configuration stands in for it
     */
    boolean hasNewConfiguration(ConfigurationID configurationID);

    /**
     * @param device a device
     * @param configurationID the ID of the configuration the device has, or null
     * @return the configuration for the device, or null
     */
    HomeDeviceConfiguration getConfiguration(HomeDevice device, ConfigurationID configurationID);

    /**
     * @param configuration a configuration
     * @param device a device
     * @param adapterProperties the properties the device's adapter can read
     * @return true if the configuration is meant for the device
     */
    boolean isMatched(HomeDeviceConfiguration configuration, HomeDevice device, String[] adapterProperties);
}
