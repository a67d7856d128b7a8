package com.zalnoren.mbs.services.hdm.config;

/**
 * A configuration for a home device and, in the same order, its child devices.
 */
public interface HomeDeviceConfiguration {

    /**
     * A device keeps this ID, and hasNewConfiguration takes it to tell whether a newer
     * configuration stands in for it.
     */
    ConfigurationID getConfigurationID();

    HomeDeviceConfigurationData[] getConfigurationData();

    /**
     * Replaces the data this configuration applies.
     */
    void setConfigurationData(HomeDeviceConfigurationData[] configurationData);

    /**
     * @return the configurations of the child devices, or null
     */
    HomeDeviceConfiguration[] getChildConfigurations();

    /**
     * @return how to try again if applying fails, or null
     */
    ConfigurationRetry getConfigurationRetry();

    /**
     * Gives the object back to its owner once it is no longer used.
     */
    void release();
}
