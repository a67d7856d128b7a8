/*
 * Groups parsed mapping configurations by adapter name into ConfigurationContainer objects held in
 * a map, and keeps the registry in step with them. addMappingConfigs first adds every entry, then
 * pushes each affected adapter's combined configuration to the registry once. removeMappingConfigs
 * takes adapters out of their containers and unregisters an adapter name once its container
 * becomes empty.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config;

import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.Adapter;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.ConfigurationContainer;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfiguratorImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MappingConfigurationManager {

	private Map<String, ConfigurationContainer> holder;
	private MappingConfiguratorRegistry registry;
	
	public MappingConfigurationManager(MappingConfiguratorRegistry mappingConfigRegistry) {
		registry = mappingConfigRegistry;
		holder = new HashMap<String, ConfigurationContainer>();
	}

	public void stop() {
		registry.clear();
	}

	/**
	 * Expects every removed adapter's name to have a container; a name that was never added yields
	 * a null container and a NullPointerException.
	 */
	public void removeMappingConfigs(Set<Adapter> removed) {
		for (Adapter removedAdapter : removed) {
			String adapterName = removedAdapter.getValue();
			ConfigurationContainer container = holder.get(adapterName);
			container.remove(removedAdapter);
			if (container.isEmpty()) {
				registry.unregister(adapterName);
			}
		}
	}

	public void addMappingConfigs(Map<Adapter, MappingConfiguratorImpl> configurations) {
		// Collecting names in a set means an adapter named by several entries is pushed to the
		// registry only once, after all of its entries are in its container.
		Set<String> adapterNames = new HashSet<String>(16, 0.75f);
		
		for (Map.Entry<Adapter, MappingConfiguratorImpl> config : configurations.entrySet()) {
			addInContainer(config);
			
			adapterNames.add(config.getKey().getValue());
		}
		
		for (String adapterName : adapterNames) {
			ConfigurationContainer container = holder.get(adapterName);
			registry.addMappingConfig(container.getConfiguration());
		}
	}
	
	private void addInContainer(Map.Entry<Adapter, MappingConfiguratorImpl> entry) {
		Adapter adapter = entry.getKey();
		MappingConfiguratorImpl config = entry.getValue();
		String adapterName = adapter.getValue();
		ConfigurationContainer container = holder.get(adapterName);
		if (container == null) {
			container = new ConfigurationContainer(adapterName);
			holder.put(adapterName, container);
		}
		
		container.addConfiguration(adapter, config);
	}
	
	
}
