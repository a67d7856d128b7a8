/*
 * Base for device descriptors built from a property map supplied by an adapter; it holds the
 * common descriptor fields and exposes them through getters. init walks the map and routes each
 * entry through hooks that subclasses implement: predefined properties first, then
 * adapter-specific ones, and whatever is left becomes an additional property.
 * allPropertiesProcessed and initFinish then complete the setup. Entries with a wrong key or value
 * type are reported through trackErrorPropertyInternal and skipped rather than stopping the loop.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;

import java.util.Map;

public abstract class HomeDeviceDescriptorInternal extends DevicePropertiesInternal {

	protected String uid;
	protected String name;
	protected String vendor;
	protected String version;
	protected String type;
	protected String parentUID;
	protected String[] deviceClasses;
	protected String adapter;
	protected String timestampAdded;

	protected HomeDeviceDescriptorInternal(DACore da, AdapterInternal adapterInternal) {
		super(da, adapterInternal);
	}
	
	/**
	 * Final, so subclasses change its behaviour only through the hooks; a null map skips the loop
	 * and allPropertiesProcessed, but initFinish is still called.
	 */
	protected final void init(Map<?, ?> allProperties) {
		if (allProperties != null) {
			try {
				// The loop synchronizes on the map itself, so code that locks the same map cannot
				// change it during iteration.
				synchronized (allProperties) {
					for (Map.Entry<?, ?> entry : allProperties.entrySet()) {
						Object key = entry.getKey();
						Object value = entry.getValue();
						
						if (!(key instanceof String)) {
							trackErrorPropertyInternal(key, "The key '" + key + "'" +  " must be instance of String. It's '" + ((key == null) ? "null": key.getClass().getName()) + '\'');
							continue;
						}
						
						String property = (String) key;
						// Only the name used for lookups is trimmed; error messages still show the
						// original key.
						property = property.trim();
						
						if (!(value instanceof String)) {
							processValueNotString(key, property, value);
							continue;
						}
						
						// Order matters: a property consumed here never reaches isAdapterProperty
						// or addAdditionalProperty.
						if (isPredefinedPropertyProcessed(property, (String) value)) {
							continue;
						}
						
						// Specific tests and processing for each sub classes.
						if (isAdapterProperty(key, property, value)) {
							continue;
						}
						
						addAdditionalProperty(property, value);
					}
				}
			} finally {
				// The temporary hash map, that is used to hold the properties from the adapters than is copied in the properties, is released.
				hashMapPool.release(adapterProperties);
			}
			
			// Runs only if the loop finished without throwing; the pooled map has already been
			// released by the finally block either way.
			allPropertiesProcessed();
		}
		
		initFinish();
	}
	
	// This method is called only when the property value from the map with properties is not instance of String.
	protected void processValueNotString(Object key, String property, Object value) {
		// Null values are dropped silently, and only a non-null value of another type is reported;
		// subclasses may override this to accept other value types.
		if (value != null) {
			trackErrorPropertyInternal(key, "The value of property key '" + key + "' must be instance of String. It's " + value.getClass().getName());
		}
	}
	
	protected abstract boolean isPredefinedPropertyProcessed(String property, String value);
	
	protected abstract void addAdditionalProperty(String property, Object value);
	
	protected abstract void allPropertiesProcessed();
	
	protected abstract void initFinish();

	public String getUID() {
		return uid;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getType() {
		return type;
	}
	
	public String getParentUID() {
		return parentUID;
	}
	
	public String[] getDeviceClasses() {
		return deviceClasses;
	}
	
	public void setAdapter(String adapter) {
		this.adapter = adapter;
	}
	
	public String getAdapter() {
		return adapter;
	}
	
	public abstract DAPropertyArray<String> getAdditionalProperties();
	
	public abstract DAPropertyArray<Object> getAttributes();
	
	public String getTimestampAdded() {
		return timestampAdded;
	}

}
