package com.welvera.knxng.services.rest.usersettings;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * Service that provides REST API for managing the user settings.
 *
 */
public interface UserSettingsRestService {
	/**
	 * Returns the current settings, or throws if none are stored.
	 */
	UserSettingsDTO getUserSettings() throws UserSettingsException;

	/**
	 * Stores the settings given in the request body.
	 */
	void updateUserSettings(UserSettingsDTO userSettingsDTO) throws UserSettingsException;
}
