package com.zalnoren.util.hash;

/**
 * The synchronized form of {@link HashIntObjNS}: every method locks this table. The public slot
 * arrays are read without the lock.
 */
public class HashIntObjS extends HashIntObjNS {

	/**
	 * Only get, put, remove, removeAll, size and toString lock. put may replace the public keys
	 * and values arrays, so reading them outside the lock can see a table mid-change.
	 */
	public HashIntObjS(int initialCapacity) {
		super(initialCapacity);
	}

	public synchronized Object get(int key) {
		return super.get(key);
	}

	public synchronized Object put(int key, Object value) {
		return super.put(key, value);
	}

	public synchronized Object remove(int key) {
		return super.remove(key);
	}

	public synchronized void removeAll() {
		super.removeAll();
	}

	public synchronized int size() {
		return super.size();
	}

	public synchronized String toString() {
		return super.toString();
	}
}
