/*
 * Holds a configuration's name and version as an immutable pair; both are set once in the
 * constructor and returned unchanged by the getters.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.ConfigurationID;

/**
 * Implementation of <code>ConfigurationID</code>: a configuration's name and version.
 */
public class ConfigurationIDImpl implements ConfigurationID {

	private final String name;
	private final int version;

	public ConfigurationIDImpl(String name, int version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}
}
