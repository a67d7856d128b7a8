package com.welvera.knxng.services.rest.usersettings;

import com.welvera.knxng.rest.usersettings.dto.RockerSettingsDTO;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

/**
 * Service that provides REST API for managing the rocker settings.
 *
 */
public interface RockerRestService {

	/**
	 * Provide information regarding the settings for rockers
	 * 
	 * @return the rocker setting in a DTO
	 * @throws UserSettingsException problems while retrieving the data
	 */
	RockerSettingsDTO getRockerSettings() throws UserSettingsException;

	/**
	 * Allows to set rocker related settings
	 * @param settings RockerSettingsDTO with the data
	 * @throws UserSettingsException problems while setting the data
	 */
	void setRockerSettings(RockerSettingsDTO settings) throws UserSettingsException;
}
