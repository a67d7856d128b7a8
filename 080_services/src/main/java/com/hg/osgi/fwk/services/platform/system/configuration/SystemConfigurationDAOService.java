package com.hg.osgi.fwk.services.platform.system.configuration;

import com.hg.osgi.fwk.services.platform.system.configuration.entity.SystemConfiguration;
import com.hg.osgi.fwk.services.platform.system.configuration.exception.SystemConfigurationException;

/**
 * Interface for system configuration{@link SystemConfiguration} storage.
 * 
 * 
 * 
 */
public interface SystemConfigurationDAOService {
	/**
	 * Gets the persisted {@link SystemConfiguration} instance.
	 * 
	 * @return the persisted {@link SystemConfiguration}.
	 * @throws SystemConfigurationException
	 *             Thrown when an internal error occurs.
	 */
	SystemConfiguration getSystemConfiguration() throws SystemConfigurationException;

	/**
	 * Gets the persisted {@code defaultHostname} property of the {@link SystemConfiguration} entity.
	 * 
	 * @return the persisted {@code defaultHostname} property of the {@link SystemConfiguration} entity.
	 * @throws SystemConfigurationException
	 *             Thrown when an internal error occurs.
	 */
	String getDefaultHostname() throws SystemConfigurationException;

	/**
	 * Takes as a parameter {@link SystemConfiguration} object and use it to update the persisted one.
	 * 
	 * @param systemConfiguration
	 *            a {@link SystemConfiguration} object with the data to use for update of the persisted one.
	 * @return the updated {@link SystemConfiguration}.
	 * @throws SystemConfigurationException
	 *             Thrown when an internal error occurs.
	 */
	SystemConfiguration updateSystemConfiguration(SystemConfiguration systemConfiguration)
			throws SystemConfigurationException;
}
