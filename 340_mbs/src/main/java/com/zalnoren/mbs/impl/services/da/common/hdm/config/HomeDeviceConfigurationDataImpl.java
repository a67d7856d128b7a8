/*
 * Holds the values a configuration sets on a home device as plain settable fields, and is reused
 * through a pool: release hands the object to ConfigurationPools, and releaseByPool clears it and
 * releases what it owns.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigurationData;

import java.util.Map;

/**
 * Implementation of <code>HomeDeviceConfigurationData</code>, taken from and given back to
 * {@link ConfigurationPools}.
 */
public class HomeDeviceConfigurationDataImpl implements HomeDeviceConfigurationData {

	private String uid;
	private String name;
	private String vendor;
	private String version;
	private String type;
	private Map properties;
	/**
	 * The elements of this array are owned by this object: releaseByPool calls release on each
	 * non-null one, so a caller must not keep using them afterwards.
	 */
	private DeviceClassObjectConfiguration[] dcoConfigurations;

	/**
	 * Returns this object to its pool.
	 */
	public void release() {
		ConfigurationPools.release(this);
	}

	/**
	 * Clears the fields and releases the owned device class object configurations.
	 */
	public void releaseByPool() {
		// Every field is reset to null so that a reused object carries nothing from its previous
		// use.
		uid = null;
		name = null;
		vendor = null;
		version = null;
		type = null;
		properties = null;
		if (dcoConfigurations != null) {
			for (int i = 0; i < dcoConfigurations.length; ++i) {
				// Null slots are skipped, so a partly filled array can still be released.
				if (dcoConfigurations[i] != null) {
					dcoConfigurations[i].release();
				}
			}
			// Nulled after the loop so that a second releaseByPool does not release the same
			// elements again.
			dcoConfigurations = null;
		}
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public DeviceClassObjectConfiguration[] getDeviceClassObjectConfigurations() {
		return dcoConfigurations;
	}

	public void setDeviceClassObjectConfigurations(DeviceClassObjectConfiguration[] configurations) {
		this.dcoConfigurations = configurations;
	}
}
