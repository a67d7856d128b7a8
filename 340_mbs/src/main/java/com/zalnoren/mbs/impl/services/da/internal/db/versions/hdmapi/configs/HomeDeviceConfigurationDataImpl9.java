/*
 * Holds the name, vendor, version, type, properties and device class object configurations set on
 * a home device, as plain fields with getters and setters; release nulls every field except the
 * array reference and releases each element of that array.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import java.util.Map;

// IMPL 9
/**
 * The values a configuration sets on a home device, as storage version 9 keeps them.
 */
public class HomeDeviceConfigurationDataImpl9 implements HomeDeviceConfigurationData9 {

	private String uid;
	private String name;
	private String vendor;
	private String version;
	private String type;
	private Map properties;
	/**
	 * Its elements belong to this object: release calls release on every element, so each slot
	 * must be non-null when release runs.
	 */
	private DeviceClassObjectConfiguration9[] dcoConfigurations;

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getUID() {
		return uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public Map getProperties() {
		return properties;
	}

	public void setDeviceClassObjectConfigurations(DeviceClassObjectConfiguration9[] dcoConfigurations) {
		this.dcoConfigurations = dcoConfigurations;
	}

	public DeviceClassObjectConfiguration9[] getDeviceClassObjectConfigurations() {
		return dcoConfigurations;
	}

	/**
	 * Clears the fields and releases each device class object configuration.
	 */
	public void release() {
		// Nulling these references lets the strings and the property map be collected even while
		// this object itself is still referenced.
		uid = null;
		name = null;
		vendor = null;
		version = null;
		type = null;
		properties = null;
		// A null array means there is nothing to release; an empty one makes the loop run zero
		// times.
		if (dcoConfigurations != null) {
			for (int i = 0; i < dcoConfigurations.length; i++) {
				dcoConfigurations[i].release();
			}
		}
	}
}
