/*
 * Routes resource operations to a storage provider chosen by storage type, as an OSGi Declarative
 * Services component. Each bound ResourceStorageProvider is recorded with its "storageType"
 * service property, and every public method asks getProvider for the provider whose property
 * equals the requested StorageType's string form. The call is then delegated to that provider.
 * When no provider matches, getters and storeResource return null and the remove and clear
 * operations do nothing.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceStorageProvider;
import com.hg.osgi.fwk.management.resources.services.StorageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = StorageService.class)

public class StorageServiceImpl implements StorageService {

	/**
	 * Maps each bound provider to the value of its "storageType" property; several providers may
	 * carry the same type.
	 */
	private Map<ResourceStorageProvider, String> storageResourceStorageProvider = new HashMap<>();

	/**
	 * With the static policy, a change in bound providers deactivates and reactivates the
	 * component, so the map is filled before any public method runs.
	 */
	@Reference(name = "storageResourceStorageProvider", cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.STATIC)
	protected void bindStorageResourceStorageProvider(ResourceStorageProvider resourceStorageProvider,
			Map<String, Object> props) {
		// The property is cast to String, so a provider must publish it as a string.
		String storageType = (String) props.get("storageType");
		storageResourceStorageProvider.put(resourceStorageProvider, storageType);
	}

	protected void unbindStorageResourceStorageProvider(ResourceStorageProvider resourceStorageProvider) {
		storageResourceStorageProvider.remove(resourceStorageProvider);

	}

	public File getResource(StorageType storageType, String path) {
		File result = null;
		ResourceStorageProvider provider = this.getProvider(storageType);
		if (provider != null) {
			result = provider.getResource(path);
		}
		return result;
	}

	@Override
	public String storeResource(StorageType storageType, InputStream file, ResourceType type, String fileName) {
		String result = null;
		ResourceStorageProvider provider = this.getProvider(storageType);
		if (provider != null) {
			result = provider.storeResource(file, type, fileName);
		}
		return result;
	}

	@Override
	public void removeResource(StorageType storageType, String arg) throws IOException {
		ResourceStorageProvider provider = this.getProvider(storageType);
		if (provider != null) {
			// When no provider matches, nothing is removed and no exception is raised; an
			// IOException can only come from the provider.
			provider.removeResource(arg);
		}

	}

	/**
	 * Return the provider of the <code>type</code> storage.
	 * 
	 * @param type
	 * @return the corresponding provider
	 */
	private ResourceStorageProvider getProvider(StorageType type) {
		ResourceStorageProvider result = null;
		// Returns null at once when no provider has this type, without scanning entries.
		if (storageResourceStorageProvider.containsValue(type.toString())) {
			for (Iterator<Map.Entry<ResourceStorageProvider, String>> iterator = storageResourceStorageProvider.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry<ResourceStorageProvider, String> entry = iterator.next();
				// Matching uses StorageType.toString(), so the property must equal that text
				// exactly; if several match, the first in HashMap order wins.
				if (entry.getValue().equals(type.toString())) {
					result = entry.getKey();
					break;
				}
			}
		}
		return result;
	}

	@Override
	public String getResourceFolder(StorageType storageType) {
		String result = null;
		ResourceStorageProvider provider = this.getProvider(storageType);
		if (provider != null) {
			result = provider.getResourceFolder();
		}
		return result;
	}

	public void clearResources(StorageType storageType) {
		ResourceStorageProvider provider = this.getProvider(storageType);
		if (provider != null) {
			provider.clearResources();
		}
	}
}
