package com.welvera.knxng.services.usersettings;

import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * Contract for reading and replacing the stored user settings as a single entity; every failure
 * surfaces as UserSettingsException.
 */
public interface UserSettingsManager {

    /**
     * Update user settings
     *
     * @param userSettings the new user settings
     * @return UserSettings
     * @throws UserSettingsException
     */
    UserSettings updateUserSettings(UserSettings userSettings) throws UserSettingsException;

    /**
     * Get user settings
     *
     * @return UserSettings
     * @throws UserSettingsException
     */
    UserSettings getUserSettings() throws UserSettingsException;
}
