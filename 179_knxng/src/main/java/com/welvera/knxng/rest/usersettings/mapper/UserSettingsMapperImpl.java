/*
 * Converts between the UserSettings entity and its DTO by copying the one hasBrowsedWizard flag
 * into a newly created object, and returns null for null input in either direction.
 */
package com.welvera.knxng.rest.usersettings.mapper;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.services.usersettings.entity.UserSettings;

/**
 * Implements mapping between the UserSettings and a UserSettingsDTO and vice-versa.
 *
 */
public class UserSettingsMapperImpl implements UserSettingsMapper {

	@Override
	public UserSettingsDTO userSettingsToUserSettingsDTO(UserSettings userSettings) {
		if (userSettings == null) {
			return null;
		}
		// A new DTO is built on each call, so later changes to it do not touch the entity passed
		// in.
		UserSettingsDTO userSettingsDTO = new UserSettingsDTO();
		userSettingsDTO.setHasBrowsedWizard(userSettings.isHasBrowsedWizard());
		return userSettingsDTO;
	}

	@Override
	public UserSettings userSettingsDTOToUserSettings(UserSettingsDTO userSettingsDTO) {
		if (userSettingsDTO == null) {
			return null;
		}
		UserSettings userSettings = new UserSettings();
		userSettings.setHasBrowsedWizard(userSettingsDTO.isHasBrowsedWizard());
		return userSettings;
	}

}
