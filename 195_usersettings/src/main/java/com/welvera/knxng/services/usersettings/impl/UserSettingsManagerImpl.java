/*
 * Stores and reads the user settings and the rocker settings through the persistence service bound
 * by the component runtime. Writes go through store. Reads go through load, which starts from a
 * fresh entity with its defaults and overwrites it with the stored map when one exists under the
 * entity's node name. Persistence failures become UserSettingsException, except in
 * isRockerActivated, which falls back to the default value.
 */
package com.welvera.knxng.services.usersettings.impl;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.welvera.knxng.services.usersettings.RockerSettingsManager;
import com.welvera.knxng.services.usersettings.UserSettingsManager;
import com.welvera.knxng.services.usersettings.entity.RockerSettings;
import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The user settings and the rocker settings, kept as entities of the platform configuration by the persistence
 * service; an entity not stored yet has its default values.
 */
@Component
@Service({ UserSettingsManager.class, RockerSettingsManager.class })
public class UserSettingsManagerImpl implements UserSettingsManager, RockerSettingsManager {

	@Reference
	private PersistenceService knxngPersistenceService;

	// Stores the given settings as they are and returns the same object; a null argument is
	// rejected as BAD_REQUEST before persistence is touched.
	public UserSettings updateUserSettings(UserSettings userSettings) throws UserSettingsException {
		if (userSettings == null) {
			throw new UserSettingsException("No user settings given.", UserSettingsExceptionCode.BAD_REQUEST);
		}
		store(userSettings);
		return userSettings;
	}

	public UserSettings getUserSettings() throws UserSettingsException {
		return load(new UserSettings());
	}

	// Writes a fresh RockerSettings carrying this flag, rather than loading the stored entity and
	// changing it.
	public void setRockerActivation(boolean isRockerActivated) throws UserSettingsException {
		RockerSettings settings = new RockerSettings();
		settings.setActivateRocker(isRockerActivated);
		store(settings);
	}

	// Never throws: when the read fails, the default activation value is returned instead.
	public boolean isRockerActivated() {
		try {
			return load(new RockerSettings()).isActivated();
		} catch (UserSettingsException e) {
			return RockerSettings.PROPERTY_IS_ACTIVATED_DEFAULT_VALUE;
		}
	}

	private void store(MappableEntity entity) throws UserSettingsException {
		try {
			knxngPersistenceService.addOrUpdateEntity(entity);
		} catch (PersistenceException e) {
			// Storage failures are reported as BAD_REQUEST, with the entity's node name in the
			// message.
			throw new UserSettingsException("Cannot store " + entity.getNodeName() + ".", e, UserSettingsExceptionCode.BAD_REQUEST);
		}
	}

	// Reads the stored maps of the entity's configurable and keeps the one under the node name. If
	// nothing is stored, or that key is absent, the entity keeps its defaults. The same instance
	// passed in is returned.
	private <T extends MappableEntity> T load(T entity) throws UserSettingsException {
		try {
			Map<String, Map<String, Object>> stored = knxngPersistenceService.getEntity(entity.getConfigurable(), entity.getNodeName());
			if (stored != null && stored.containsKey(entity.getNodeName())) {
				entity.fromMap(stored.get(entity.getNodeName()));
			}
			return entity;
		} catch (PersistenceException e) {
			// Any read failure is reported as USER_SETTINGS_NOT_FOUND, unlike store's BAD_REQUEST.
			throw new UserSettingsException(e, UserSettingsExceptionCode.USER_SETTINGS_NOT_FOUND);
		}
	}

	protected void bindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
		this.knxngPersistenceService = knxngPersistenceService;
	}

	protected void unbindKnxngPersistenceService(PersistenceService service) {
		// Clears the reference only when the departing service is the one held, so an unbind
		// arriving after a newer bind does not drop the newer service.
		if (this.knxngPersistenceService == service) {
			this.knxngPersistenceService = null;
		}
	}
}
