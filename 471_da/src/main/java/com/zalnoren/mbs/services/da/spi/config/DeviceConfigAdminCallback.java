/*
 * Callback that an SPI implementation is handed through setCallback; it reports sets of
 * ConfigurationInfo through addConfigurations and updateConfigurations.
 */
package com.zalnoren.mbs.services.da.spi.config;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DeviceConfigAdminCallback {

	public void addConfigurations(Set<ConfigurationInfo> configurations);

	public void updateConfigurations(Set<ConfigurationInfo> configurations);

}
