package com.hg.osgi.fwk.update.rest.core;

import com.hg.osgi.fwk.update.rest.core.dto.UpdateConfigurationDTO;

/**
 * This interface aims at setting or getting update configuration through REST
 * services.
 * <p>
 * It handles GET and PUT methods
 */
public interface UpdateConfigurationRestService
{
	/**
	 * Gets the update configuration of the system.
	 * 
	 * @return an {@link UpdateConfigurationDTO} representing values of current
	 *         configuration, needed by client to know which values were applied by the system.
	 */
	UpdateConfigurationDTO getUpdateConfiguration();

	/**
	 * Sets the update configuration of the system.
	 * 
	 * @param configuration
	 *            the update configuration to apply; ignored if null
	 */
	void setUpdateConfiguration(UpdateConfigurationDTO configuration);
}
