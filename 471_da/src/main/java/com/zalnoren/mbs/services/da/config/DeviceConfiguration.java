/*
 * Describes one device configuration: its identity info, its data, an OSGi Filter, a priority,
 * retry settings and the ordered list of item configurations.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Filter;

@ConsumerType
public interface DeviceConfiguration {
	
	/**
	 * Priority constant of zero, for implementations and callers of getPriority.
	 */
	public static final int DEFAULT_PRIORITY = 0;
	
	public ConfigurationInfo getInfo();
	
	public DeviceConfigurationData getData();
	
	public Filter getFilter();
	
	public int getPriority();
	
	public ConfigurationRetry getRetry();
	
	public List<ItemConfiguration> getItemConfigurations();

}
