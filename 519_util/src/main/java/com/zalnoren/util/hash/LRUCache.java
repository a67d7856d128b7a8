package com.zalnoren.util.hash;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized cache of a fixed number of entries: when a new entry would exceed the size, the
 * entry that was least recently read or written is dropped.
 */
public class LRUCache {

	private final LinkedHashMap map;

	/**
	 * @param maxSize the most entries the cache holds
	 */
	public LRUCache(final int maxSize) {
		// The true argument orders entries by access, so get and put move an entry to the end and
		// the eldest is the least recently used.
		map = new LinkedHashMap(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry eldest) {
				// Called after each put. With maxSize 2 the third distinct key drops the eldest,
				// and a maxSize below 1 keeps nothing.
				return size() > maxSize;
			}
		};
	}

	/**
	 * @return the cached value, or null; a hit makes the entry the most recently used
	 */
	public synchronized Object get(Object key) {
		return map.get(key);
	}

	/**
	 * @return the previous value for the key, or null
	 */
	public synchronized Object put(Object key, Object value) {
		return map.put(key, value);
	}

	/** Removes all entries. */
	public synchronized void clear() {
		map.clear();
	}
}
