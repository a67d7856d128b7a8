/*
 * Identifies a configuration by a UID string plus an OSGi framework Version.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Version;

@ConsumerType
public interface ConfigurationInfo {
	
	public String getUID();
	
	public Version getVersion();
	
}
