package com.welvera.knxng.rest.usersettings.mapper;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.entity.UserSettings;

/**
 * Mapper for converting a UserSettings into a UserSettingsDTO and vice-versa.
 *
 */
public interface UserSettingsMapper {
	/**
	 * Converts the entity into the REST DTO used by the GET handler.
	 */
	UserSettingsDTO userSettingsToUserSettingsDTO(UserSettings userSettings);

	/**
	 * Converts a request DTO into an entity passed on to the manager for update.
	 */
	UserSettings userSettingsDTOToUserSettings(UserSettingsDTO userSettingsDTO);
}
