package com.welvera.knxng.services.installation.impl.util;

import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * Stores the installations in the persistence service, under the configurable "Installations",
 * one node per installation named by its id. The current installation is the stored one whose
 * current flag is set.
 */
@Component
@Service(ConfigurationInstallationHandler.class)
public class ConfigurationInstallationHandler {

	@Reference
	private PersistenceService persistenceService;

	/**
	 * @param installation the installation to store
	 * @throws InstallationException when it can not be stored
	 */
	public void add(final Installation installation) throws InstallationException {
		// add and update both go through addOrUpdateEntity, so this class treats a new and a known
		// installation alike.
		store(installation);
	}

	/**
	 * @param installation the installation to store again
	 * @throws InstallationException when it can not be stored
	 */
	public void update(final Installation installation) throws InstallationException {
		store(installation);
	}

	/**
	 * Sets the modification date of the installation to now; {@link #update} stores it.
	 *
	 * @param installation the installation modified
	 */
	public void updateModificationDate(final Installation installation) {
		// Changes only the object: unless update is called afterwards, the new date is not stored.
		installation.setModificationDate(DateTime.now());
	}

	/**
	 * @param installation the installation to remove from the store
	 * @throws InstallationException when it can not be removed
	 */
	public void delete(final Installation installation) throws InstallationException {
		try {
			// The node name and the configurable both come from the installation itself, as in
			// store.
			persistenceService.deleteEntity(installation.getNodeName(), installation.getConfigurable());
		} catch (final PersistenceException e) {
			throw new InstallationException("Could not delete installation " + installation.getId(), e);
		}
	}

	/**
	 * @param id the installation id, as text
	 * @return the stored installation, or null when none has this id
	 * @throws InstallationException when the stored values can not be read
	 */
	public Installation findById(final String id) throws InstallationException {
		try {
			// A fresh Installation only supplies the configurable name; the result is keyed by
			// node name, which is the id.
			final Map<String, Map<String, Object>> stored = persistenceService.getEntity(new Installation().getConfigurable(), id);
			// A null result and a missing entry both mean that no installation has this id.
			if (stored == null || stored.get(id) == null) {
				return null;
			}
			return toInstallation(stored.get(id));
		} catch (final PersistenceException e) {
			throw new InstallationException("Could not read installation " + id, e);
		}
	}

	/**
	 * @return the stored installations by id
	 * @throws InstallationException when the stored values can not be read
	 */
	public Map<Long, Installation> getAll() throws InstallationException {
		// ConcurrentHashMap rejects null keys, so a stored entry whose id reads as null throws
		// NullPointerException. When two entries share an id, the one read later wins.
		final Map<Long, Installation> installations = new ConcurrentHashMap<Long, Installation>();
		final Map<String, Map<String, Object>> stored = persistenceService.getAllEntities(new Installation().getConfigurable());
		if (stored != null) {
			for (final Map<String, Object> properties : stored.values()) {
				final Installation installation = toInstallation(properties);
				installations.put(installation.getId(), installation);
			}
		}
		return installations;
	}

	/**
	 * @return the stored installation marked current, or null when there is none
	 * @throws InstallationException when the stored values can not be read
	 */
	public Installation getCurrent() throws InstallationException {
		// Reads the whole store on every call. If several installations are marked current, which
		// one is returned depends on map iteration order.
		for (final Installation installation : getAll().values()) {
			if (installation.getCurrent()) {
				return installation;
			}
		}
		return null;
	}

	private void store(final Installation installation) throws InstallationException {
		try {
			persistenceService.addOrUpdateEntity(installation);
		} catch (final PersistenceException e) {
			throw new InstallationException("Could not store installation " + installation.getId(), e);
		}
	}

	private Installation toInstallation(final Map<String, Object> properties) throws InstallationException {
		// The cast picks the Long constructor; the id and the other values then come from fromMap.
		final Installation installation = new Installation((Long) null);
		try {
			installation.fromMap(properties);
		} catch (final PersistenceException e) {
			throw new InstallationException("Could not read a stored installation", e);
		}
		return installation;
	}

	protected void bindPersistenceService(final PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(final PersistenceService persistenceService) {
		// Clears only when the bound service is the one being unbound, so unbinding an old service
		// after a new one was bound keeps the new one.
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}
}
