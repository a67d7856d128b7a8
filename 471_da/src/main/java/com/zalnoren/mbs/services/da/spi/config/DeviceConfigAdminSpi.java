/*
 * Configuration source contract: setCallback supplies a DeviceConfigAdminCallback, and
 * configurations are served as a whole set or one at a time, looked up by ConfigurationInfo or by
 * UID string.
 */
package com.zalnoren.mbs.services.da.spi.config;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface DeviceConfigAdminSpi {

	public void setCallback(DeviceConfigAdminCallback callback);

	public Set<DeviceConfiguration> getConfigurations();

	public DeviceConfiguration getConfiguration(ConfigurationInfo info);
	
	public DeviceConfiguration getConfiguration(String uid);

}
