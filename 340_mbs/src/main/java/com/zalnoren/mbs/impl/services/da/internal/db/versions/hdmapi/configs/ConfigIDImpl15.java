package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * A configuration ID as storage version 15 keeps it: a name and a version.
 */
public class ConfigIDImpl15 implements ConfigID15 {

	private final String name;
	/**
	 * Both fields are final, and equals and hashCode are not overridden, so IDs compare by
	 * identity.
	 */
	private final int version;

	public ConfigIDImpl15(String name, int version) {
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
