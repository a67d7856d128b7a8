package com.zalnoren.mbs.impl.services.da.xml.mapping.config.data;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a container for the configurations of a given adapter. 
 */
public class ConfigurationContainer {
	/** adapterName. Name of the adapter that all his configurations are keeped in the container*/
	private String adapterName;
	/** container. Map that consists key the adapter UID and value the configuration of the 
	 * given UID.*/
	private Map<Long, MappingConfiguratorImpl> container;
	
	/**
	 * Create new instance.
	 * @param adapter Name of the adapter
	 */
	public ConfigurationContainer(String adapter) {
		adapterName = adapter;
		// Entries are keyed by the numeric UID from Adapter, so two configurations with the same
		// UID replace each other.
		container = new HashMap<Long, MappingConfiguratorImpl>(18, 0.75f);
	}

	/**
	 * Add new configuration to the container.
	 * @param adapter The adapter
	 * @param config Configuration
	 */
	public void addConfiguration(Adapter adapter, MappingConfiguratorImpl config) {
		Long adapterUID = new Long(adapter.getUID());
		container.put(adapterUID, config);
	}
	
	/**
	 * Get a configuration containing all inner configurations.
	 * @return Configuration, empty if none has been populated yet
	 */
	public MappingConfiguratorImpl getConfiguration() {
		// The result is a fresh merge on every call: with two stored entries holding 2 and 3
		// configurations, the returned instance holds 5, in HashMap iteration order.
		Collection<MappingConfiguratorImpl> values = container.values();
		List<MappingConfig> mappingConfigs = new ArrayList<MappingConfig>(16);
		for (MappingConfiguratorImpl value : values) {
			mappingConfigs.addAll(value.getConfigurations());
		}
		return new MappingConfiguratorImpl(adapterName, mappingConfigs);
	}
	
	/**
	 * Clear all stored configurations. 
	 */
	public void clear() {
		container.clear();
	}

	/**
	 * Remove a configuration from the container.
	 * @param adapter The adapter
	 */
	public void remove(Adapter adapter) {
		// Removing an unknown UID is a no-op.
		Long adapterUID = new Long(adapter.getUID());
		container.remove(adapterUID);
	}
	
	/**
	 * Stored configuration for the given adapter.
	 * @param adapter The adapter
	 * @return Configuration or null
	 */
	public MappingConfiguratorImpl getConfiguration(Adapter adapter) {
		Long adapterUID = new Long(adapter.getUID());
		return container.get(adapterUID);
	}

	/**
	 * Is empty.
	 * @return True or false
	 */
	public boolean isEmpty() {
		return container.isEmpty();
	}
}
