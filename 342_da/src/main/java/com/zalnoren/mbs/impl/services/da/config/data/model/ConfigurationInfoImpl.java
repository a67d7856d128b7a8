/*
 * Holds a device configuration's UID and OSGi version, both set once in the constructor and
 * returned unchanged by the getters.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import org.osgi.framework.Version;

/**
 * The UID and version of a device configuration file.
 */
public class ConfigurationInfoImpl implements ConfigurationInfo {

	private final String uid;
	private final Version version;

	/**
	 * Neither argument is checked, so nulls are stored and returned as given.
	 */
	public ConfigurationInfoImpl(String uid, Version version) {
		this.uid = uid;
		this.version = version;
	}

	public String getUID() {
		return uid;
	}

	public Version getVersion() {
		return version;
	}
}
