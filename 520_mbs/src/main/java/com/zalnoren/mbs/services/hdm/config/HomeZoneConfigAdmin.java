package com.zalnoren.mbs.services.hdm.config;

/**
 * A provider of home zone configurations, registered as a service.
 */
public interface HomeZoneConfigAdmin {

    /**
     * @param handler the home device manager's handler, or null when the manager leaves
     */
    void setConfigurationHandler(HomeZoneConfigHandler handler);
}
