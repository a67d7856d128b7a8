package com.zalnoren.mbs.services.hdm.config;

/**
 * The home device manager's side of zone configuration: told when configurations are found, it replaces the zones
 * by those the configurations add.
 */
public interface HomeZoneConfigHandler {

    /**
     * Signals that the zones given by the addConfiguration calls that follow replace the current
     * ones.
     */
    void configurationDetected();

    void addConfiguration(HomeZoneConfiguration zoneConfiguration);
}
