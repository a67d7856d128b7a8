package com.zalnoren.util.hash;

/**
 * The synchronized form of {@link HashObjIntNS}: every method locks this table. The public slot
 * arrays are read without the lock.
 */
public class HashObjIntS extends HashObjIntNS {

	public HashObjIntS(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Reads lock as well, because a put on another thread may rehash and replace keys and values
	 * in the middle of a probe.
	 */
	public synchronized int get(Object key) {
		return super.get(key);
	}

	public synchronized int put(Object key, int value) {
		return super.put(key, value);
	}

	public synchronized int remove(Object key) {
		return super.remove(key);
	}

	public synchronized int size() {
		return super.size();
	}
}
