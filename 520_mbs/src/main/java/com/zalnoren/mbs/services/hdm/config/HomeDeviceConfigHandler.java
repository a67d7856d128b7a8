package com.zalnoren.mbs.services.hdm.config;

/**
 * The home device manager's side of configuration: a {@link HomeDeviceConfigAdmin} tells it of configurations
 * found or changed and gives it configurations to apply.
 */
public interface HomeDeviceConfigHandler {

    /**
     * Tells the handler of one configuration of the given type that was found.
     */
    void configurationDetected(byte configurationType, ConfigurationID configurationID);

    /**
     * Tells the handler that the configurations with these IDs, all of one type, were changed.
     */
    void configurationsUpdated(byte configurationType, ConfigurationID[] configurationIDs);

    /**
     * @param configuration the configuration to apply
     * @param addController whether the controller device is meant too
     */
    void addConfiguration(HomeDeviceConfiguration configuration, boolean addController);
}
