/*
 * Loads and saves the remote access configuration through a persistence service that the component
 * framework supplies via the bind and unbind methods. Reading fetches the "RemoteAccess" entity of
 * "PlatformConfiguration" and turns its attribute map into a configuration object, while storing
 * passes the object straight to the persistence service.
 */
package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationDAO;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Internal implementation of {@link RemoteAccessConfigurationDAO}.
 */
@Component
@Service(RemoteAccessConfigurationDAO.class)
public class RemoteAccessConfigurationDAOImpl implements RemoteAccessConfigurationDAO {

	/** The persistence service. */
	@Reference
	protected PersistenceService persistenceService;

	@Override
	public RemoteAccessConfiguration getRemoteAccessConfiguration() throws PersistenceException {
		// Stays null when nothing is stored, so callers get null rather than an empty
		// configuration.
		RemoteAccessConfiguration result = null;
		Map<String, Map<String, Object>> configMap = persistenceService.getEntity(
				"PlatformConfiguration", "RemoteAccess");
		if (!CollectionUtils.isMapNullOrEmpty(configMap)) {
			result = new RemoteAccessConfiguration();
			// The returned map is keyed by entity name, and only the "RemoteAccess" entry is read.
			result.fromMap(configMap.get("RemoteAccess"));
		}
		return result;
	}

	@Override
	public void storeRemoteAccessConfiguration(final RemoteAccessConfiguration platformAuthenticationConfiguration)
			throws PersistenceException {
		persistenceService.addOrUpdateEntity(platformAuthenticationConfiguration);
	}

	/**
	 * Bind persistence service.
	 *
	 * @param persistenceService
	 *            the persistence service
	 */
	protected void bindPersistenceService(final PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * Unbind persistence service.
	 *
	 * @param persistenceService
	 *            the persistence service
	 */
	protected void unbindPersistenceService(final PersistenceService persistenceService) {
		// The field is cleared only when the departing service is the one currently bound, so an
		// unbind that arrives after a replacement bind keeps the new service.
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}
}
