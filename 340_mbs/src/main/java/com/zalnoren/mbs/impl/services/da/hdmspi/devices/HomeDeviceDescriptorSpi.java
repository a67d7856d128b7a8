/*
 * Turns a device's raw property map into a descriptor: the constructor passes the map to init, and
 * the hook methods here decide where each entry goes. Recognised keys fill the inherited fields,
 * any other keys go into the SPI or additional property arrays, and bad entries are added to the
 * caller's error list instead of being thrown. Once parsing ends, initFinish replaces empty arrays
 * with null.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;

import java.util.ArrayList;
import java.util.Map;

/**
 * Device descriptor of home device SPI. It is based on
 * {@link HomeDeviceDescriptorInternal} and collects the SPI and additional properties
 * of the descriptor.
 * 
 */
public final class HomeDeviceDescriptorSpi extends HomeDeviceDescriptorInternal {
	/**
	 * Holds values passed to addAdditionalProperty; initFinish sets it to null when empty, so the
	 * getter can return null.
	 */
	private DAPropertyArray<String> additionalProperties = new DAPropertyArray(8);
	/**
	 * Holds values passed to addDeviceSpiProperty; like the additional array, it becomes null when
	 * nothing was added.
	 */
	private DAPropertyArray<String> spiProperties = new DAPropertyArray(8);
	/**
	 * List owned by the caller; the descriptor only appends offending property objects to it.
	 */
	private ArrayList<Object> errorProperties;

	public HomeDeviceDescriptorSpi(DACore da, AdapterInternal adapter, Map<?,?> allProperties, ArrayList<Object> errorProperties) {
		super(da, adapter);
		// Must be assigned before init, because processValueNotString and trackErrorProperty
		// append to this list.
		this.errorProperties = errorProperties;
		init(allProperties);
	}

	public DAPropertyArray<String> getSpiProperties() {
		return spiProperties;
	}

	@Override
	protected void processValueNotString(Object property, String key, Object value) {
		// device classes must be given as a string
		if (key.equalsIgnoreCase("device.classes")) {
			// A device.classes value that is not a string rejects the whole entry; other
			// non-string values go to the superclass handling.
			errorProperties.add(property); // error for the whole property
		} else {
			super.processValueNotString(property, key, value);
		}
	}

	/**
	 * Checks for property for predefined properties
	 */
	@Override
	protected boolean isPredefinedPropertyProcessed(String key, String value) {
		// Keys match case-insensitively, so "Name" sets name; returning false leaves the key to
		// other handling.
		if (key.equalsIgnoreCase("UID")) {
			uid = value;
			return true;
		} else if (key.equalsIgnoreCase("name")) {
			name = value;
			return true;
		} else if (key.equalsIgnoreCase("vendor")) {
			vendor = value;
			return true;
		} else if (key.equalsIgnoreCase("version")) {
			version = value;
			return true;
		} else if (key.equalsIgnoreCase("type")) {
			type = value;
			return true;
		} else if (key.equalsIgnoreCase("parent.UID")) {
			parentUID = value;
			return true;
		} else if (key.equalsIgnoreCase("device.classes")) {
			// A single string becomes a one-element array with no splitting: "a,b" gives {"a,b"}.
			deviceClasses = new String[] { value };
			return true;
		} else if (key.equalsIgnoreCase("status") || key.equalsIgnoreCase("error.code")
				|| key.equalsIgnoreCase("error.message")) {
			/* not added to spiProperties */
			return true;
		} else if (key.equalsIgnoreCase("adapter")) {
			adapter = value;
			return true;
		} else if (key.equalsIgnoreCase("timestamp.added")) {
			timestampAdded = value;
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void addDeviceSpiProperty(String key, String value) {
		propertyManager.put(spiProperties, key, value);
	}

	@Override
	protected void addAdditionalProperty(String key, Object value) {
		// The cast expects a String; any other value type throws ClassCastException.
		propertyManager.put(additionalProperties, key, (String)value);
	}

	@Override
	protected void allPropertiesProcessed() {
		// do nothing
	}

	@Override
	protected void initFinish() {
		// An empty array becomes null, so callers see either null or a non-empty array.
		if (spiProperties.size() == 0) {
			spiProperties = null;
		}
		if (additionalProperties.size() == 0) {
			additionalProperties = null;
		}
	}

	@Override
	protected void trackErrorProperty(Object property, String message) {
		errorProperties.add(property);
	}

	@Override
	public DAPropertyArray<String> getAdditionalProperties() {
		return additionalProperties;
	}

	@Override
	public DAPropertyArray<Object> getAttributes() {
		return null;
	}
}
