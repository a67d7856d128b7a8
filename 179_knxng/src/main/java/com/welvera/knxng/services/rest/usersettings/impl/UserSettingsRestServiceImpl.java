/*
 * Serves user settings over JAX-RS at /v1/system/usersettings. GET fetches the UserSettings entity
 * from the UserSettingsManager and maps it to a DTO, and PUT maps the incoming DTO back to an
 * entity and hands it to the manager. Mapping goes through a UserSettingsMapperImpl owned by this
 * instance. Failures are thrown as UserSettingsException. The manager comes from either the OSGi
 * bind callback or the constructor.
 */
package com.welvera.knxng.services.rest.usersettings.impl;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.rest.usersettings.mapper.UserSettingsMapper;
import com.welvera.knxng.rest.usersettings.mapper.UserSettingsMapperImpl;
import com.welvera.knxng.services.rest.usersettings.UserSettingsRestService;
import com.welvera.knxng.services.usersettings.UserSettingsManager;
import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * This is a REST Service implementation using JAX-RS
 *
 */
@Path("/v1/system/usersettings")
@Component(immediate = true)
@Properties({ @Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "/v1/system/usersettings"),
		@Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class UserSettingsRestServiceImpl implements UserSettingsRestService {

	private static final String USER_SETTINGS_NOT_FOUND = "User settings not found";

	@Reference
	UserSettingsManager userSettingsManager;

	// The shown mapper keeps no fields, so this one instance is shared by all requests.
	private final UserSettingsMapper userSettingsMapper = new UserSettingsMapperImpl();

	public UserSettingsRestServiceImpl() {
		// needed by OSGi
	}

	// Lets the manager be supplied directly, without the OSGi container calling the bind method.
	public UserSettingsRestServiceImpl(UserSettingsManager userSettingsManager) {
		this.userSettingsManager = userSettingsManager;
	}

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public UserSettingsDTO getUserSettings() throws UserSettingsException {
		UserSettings userSettings = userSettingsManager.getUserSettings();
		// A missing entity becomes an exception with the USER_SETTINGS_NOT_FOUND code.
		// UserSettingsExceptionMapper answers that code with 500, because it only maps BAD_REQUEST
		// specially.
		if (userSettings == null) {
			throw new UserSettingsException(USER_SETTINGS_NOT_FOUND, UserSettingsExceptionCode.USER_SETTINGS_NOT_FOUND);
		} else {
			return userSettingsMapper.userSettingsToUserSettingsDTO(userSettings);
		}
	}

	@Override
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateUserSettings(UserSettingsDTO userSettingsDTO) throws UserSettingsException {
		// An absent request body maps to null, and that null is passed to the manager as is.
		UserSettings userSettings = userSettingsMapper.userSettingsDTOToUserSettings(userSettingsDTO);
		userSettingsManager.updateUserSettings(userSettings);
	}

	protected void bindUserSettingsManager(UserSettingsManager userSettingsManager) {
		this.userSettingsManager = userSettingsManager;
	}

	protected void unbindUserSettingsManager(UserSettingsManager userSettingsManager) {
		// The field is cleared only when the departing instance is the one held, so a replacement
		// bound in the meantime is kept.
		if (this.userSettingsManager == userSettingsManager) {
			this.userSettingsManager = null;
		}
	}

}
