package com.zalnoren.mbs.services.da.spi.mapping.config;

import java.util.List;

/**
 * Service to be used by 3rd party controllers to configure the data mapping
 * 
 * @see MappingConfig
 * @see MappingConfigData
 *
 */
public interface MappingConfigurator {
	
	/**
	 * Name of a service registration property of this configurator.
	 */
	public static final String REGISTRATION_PROPERTY_ADAPTER = "adapter";

	/**
	 * Lists all available configurators (i.e. {@linkplain MappingConfig mapping configuration objects}) 
	 * 
	 * @return the configurator objects
	 */
	public List<MappingConfig> getConfigurations();
}
