package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

/**
 * A key and its value read from an element of a map value in a mapping configuration file.
 */
class Entry {

	private final String key;
	/**
	 * No equals or hashCode: entries compare by identity.
	 */
	private final Object value;

	Entry(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	String getKey() {
		return key;
	}

	Object getValue() {
		return value;
	}
}
