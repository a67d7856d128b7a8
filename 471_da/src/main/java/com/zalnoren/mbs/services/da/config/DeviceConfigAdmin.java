package com.zalnoren.mbs.services.da.config;

import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service is responsible for loading, storing and managing access to available device configurations.
 */
@ProviderType
public interface DeviceConfigAdmin {

	/**
	 * Returns every configuration this service currently manages.
	 */
	public Set<DeviceConfiguration> getConfigurations();

	/**
	 * Lighter listing that gives only the UID and version of each configuration.
	 */
	public Set<ConfigurationInfo> getConfigurationInfos();

	/**
	 * Looks up one configuration by the given identifier.
	 */
	public DeviceConfiguration getConfiguration(String pid);

}
