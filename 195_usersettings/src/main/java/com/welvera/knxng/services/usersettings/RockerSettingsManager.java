package com.welvera.knxng.services.usersettings;

import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * A manager to read/write KNX Platform rocker settings in a persistence unit.
 *
 */
public interface RockerSettingsManager {

    /**
     * Set new value for Rocker activation
     *
     * @param isRockerActivated the activation status of rocker
     * @throws UserSettingsException in case of any issue during operation execution
     */
    void setRockerActivation(boolean isRockerActivated) throws UserSettingsException;

    /**
     * Check if rocker is activated on platform
     *
     * @return true of rocker is activated, false otherwise
     */
    boolean isRockerActivated();

}
