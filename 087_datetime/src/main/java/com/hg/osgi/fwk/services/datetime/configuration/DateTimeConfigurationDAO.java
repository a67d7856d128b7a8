package com.hg.osgi.fwk.services.datetime.configuration;

import com.hg.osgi.fwk.services.datetime.configuration.entity.DateTimeConfiguration;

/**
 * Date et heure configuration Data Access Object
 * 
 *
 */
public interface DateTimeConfigurationDAO {

	/**
	 * Get the system configuration property
	 * 
	 * @return the system configuration
	 */
	DateTimeConfiguration getSystemConfiguration();

	/**
	 * Update the configuration
	 * 
	 * @param configuration
	 *            : the configuration to be updated
	 */
	void updateConfiguration(final DateTimeConfiguration configuration);

}
