/*
 * Keeps at most one registered MappingConfigurator per adapter name and registers or unregisters
 * them through the DASpiMappingContext, passing the adapter name as the 'adapter' property. Adding
 * a configuration for a name that is already present unregisters the old one before registering
 * the new one. An IllegalStateException from the context is logged instead of thrown, and a failed
 * registration does not put its configurator into the map.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfiguratorImpl;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MappingConfiguratorRegistry {

	private DASpiMappingContext context;
	private HashMap<String, MappingConfigurator> registry;

	public MappingConfiguratorRegistry(DASpiMappingContext context) {
		this.context = context;
		registry = new HashMap<String, MappingConfigurator>(16, 0.75f);
	}

	public void addMappingConfig(MappingConfiguratorImpl mapping) {
		String adapterName = mapping.getAdapter();
		MappingConfigurator configuratorReg = registry.get(adapterName);

		if (configuratorReg == null) {
			register(mapping);
		} else {
			update(configuratorReg, mapping, adapterName);
		}
	}

	private void update(MappingConfigurator configuratorReg, MappingConfiguratorImpl mapping, String adapterName) {
		unregister(configuratorReg, adapterName);
		register(mapping);
	}
	
	private void register(MappingConfiguratorImpl mapping) {
		String adapter = mapping.getAdapter();
		Hashtable<String, String> props = new Hashtable<String, String>(16, 0.75f);
		props.put("adapter", adapter);
		
		// registerService returns the configurator itself on success and null when the context
		// throws IllegalStateException, so only successful registrations are recorded.
		MappingConfigurator registration = registerService(mapping, props);
		if (registration != null) {
			registry.put(adapter, registration);
		}
	}

	private MappingConfigurator registerService(MappingConfigurator configurator, Hashtable<String, String> props) {
		try {
			context.registerMappingConfigurator(configurator, props);
			return configurator;
		} catch (IllegalStateException e) {
			Log.errorMappingConfig("Bundle Context was no longer valid", e);
			return null;
		}
	}

	/**
	 * Unregisters every recorded configurator from the context but leaves the map entries in
	 * place.
	 */
	public void clear() {
		unregister(registry);
	}

	private void unregister(HashMap<String, MappingConfigurator> services) {
		for (Map.Entry<String, MappingConfigurator> entry : services.entrySet()) {
			unregister(entry.getValue(), entry.getKey());
		}
	}
	
	private void unregister(MappingConfigurator service, String adapterName) {
		try {
			context.unregisterMappingConfigurator(service, adapterName);
		} catch (IllegalStateException e) {
			Log.errorMappingConfig("Service was already unregistered", e);
		}
	}

	/**
	 * Removes the entry before unregistering it, so a name that is not registered is a no-op.
	 */
	public void unregister(String adapterName) {
		MappingConfigurator registration = registry.remove(adapterName);
		if (registration != null) {
			unregister(registration, adapterName);
		}
	}
	
}
