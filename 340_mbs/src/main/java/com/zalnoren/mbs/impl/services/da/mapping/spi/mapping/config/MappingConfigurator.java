package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config;

import java.util.List;

/**
 * Supplies ordered mapping configurations; it is registered together with an adapter name
 * property.
 */
public interface MappingConfigurator {

	/**
	 * The service registration property name whose value represents the adapter name.
	 */
	static final String REGISTRATION_PROPERTY_ADAPTER = "adapter";

	/**
	 * This method returns a {@link List} of {@link MappingConfig}s where its order represents 
	 * the order in which mapping configurations should be applied.
	 * 
	 * @return a {@link List} of {@link MappingConfig}
	 */
	List<MappingConfig> getConfigurations();
}
