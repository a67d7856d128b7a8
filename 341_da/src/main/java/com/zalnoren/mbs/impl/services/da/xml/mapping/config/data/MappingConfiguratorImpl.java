package com.zalnoren.mbs.impl.services.da.xml.mapping.config.data;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfig;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;

import java.util.Collections;
import java.util.List;

/**
 * This class implements <code>MappingConfigurator</code> interface.
 */
public class MappingConfiguratorImpl implements MappingConfigurator {
	/** Adapter identifier associated with this configuration instance.*/
	private final String adapter;
	
	/** List of mapping configurations, that are result of XML files parsing.*/
	private final List<MappingConfig> mappingConfigs;
	
	/**
	 * Create new instance.
	 * @param adapter adapter identifier.
	 * @param mappingConfigs List of MappingConfigs, that are result of XML files parsing.
	 */
	public MappingConfiguratorImpl(String adapter, List<MappingConfig> mappingConfigs) {
		this.adapter = adapter;
		// The list is stored as passed in, so later changes by the caller are visible through
		// getConfigurations.
		this.mappingConfigs = mappingConfigs;
	}

	public String getAdapter() {
		return adapter;
	}

	public List<MappingConfig> getConfigurations() {
		// The view is read-only but still reflects the backing list; a null list would fail here
		// with NullPointerException.
		return Collections.unmodifiableList(mappingConfigs);
	}
}
