package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

/**
 * A key and its value read from an element of a mapping file.
 */
public class Entry<K, V> {

	/**
	 * No equals or hashCode: entries compare by identity.
	 */
	private final K key;
	private final V value;

	public Entry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
