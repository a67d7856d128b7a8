package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import org.osgi.framework.Version;

/**
 * Implementation of type that represents information about the configuration/properties of an entity.
 * <p>
 * @see ConfigurationInfo
 */
public class ConfigurationInfoImpl implements ConfigurationInfo {

	/**
	 * Both fields are set only by the constructor and never change afterwards, so an instance
	 * keeps reporting the UID and version it was created with.
	 */
	private String	uid;
	private Version	version;

	/**
	 * Creates a new ConfigurationInfoImpl.
	 * <p>
	 * Note - if the passed UID or version is null, then the getter methods of the new instance will return null.
	 * @param uid - the UID of the associated configuration
	 * @param version - the version of the associated configuration
	 */
	public ConfigurationInfoImpl(String uid, Version version) {
		// No null check is made here, so a null UID or version is kept as is and handed back
		// unchanged by the getters.
		this.uid = uid;
		this.version = version;
	}

	/**
	 * @see com.zalnoren.mbs.services.da.config.ConfigurationInfo#getUID()
	 */
	public String getUID() {
		return uid;
	}

	/**
	 * @see com.zalnoren.mbs.services.da.config.ConfigurationInfo#getVersion()
	 */
	public Version getVersion() {
		return version;
	}
}
