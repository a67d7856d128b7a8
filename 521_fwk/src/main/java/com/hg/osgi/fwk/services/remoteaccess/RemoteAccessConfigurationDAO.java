package com.hg.osgi.fwk.services.remoteaccess;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

/**
 * Reads and stores the remote access configuration.
 */
public interface RemoteAccessConfigurationDAO {

	/**
	 * @return the stored configuration, or null when none is stored
	 * @throws PersistenceException when it cannot be read
	 */
	RemoteAccessConfiguration getRemoteAccessConfiguration() throws PersistenceException;

	/**
	 * @param configuration the configuration to store
	 * @throws PersistenceException when it cannot be stored
	 */
	void storeRemoteAccessConfiguration(RemoteAccessConfiguration configuration) throws PersistenceException;
}
