package com.zalnoren.mbs.impl.services.da.xml.mapping.config.data;

/**
 * The UID of one mapping configuration in the bundle handler: a number unique to it and the name
 * of the adapter the configuration is for.
 */
public class Adapter {

	/**
	 * No equals or hashCode, so two Adapters with the same uid are still different keys.
	 */
	private final long uid;
	private final String value;

	public Adapter(long uid, String value) {
		this.uid = uid;
		this.value = value;
	}

	/** The number that tells this configuration apart. */
	public long getUID() {
		return uid;
	}

	/** The adapter's name. */
	public String getValue() {
		return value;
	}
}
