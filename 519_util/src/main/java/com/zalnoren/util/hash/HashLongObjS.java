package com.zalnoren.util.hash;

/**
 * The synchronized form of {@link HashLongObjNS}: every method locks this table. The public slot
 * arrays are read without the lock.
 */
public class HashLongObjS extends HashLongObjNS {

	public HashLongObjS() {
		super();
	}

	public HashLongObjS(int initialCapacity) {
		super(initialCapacity);
	}

	public HashLongObjS(int initialCapacity, double loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Reads take the lock too, so a lookup never runs while another locked call is changing the
	 * table.
	 */
	public synchronized Object get(long key) {
		return super.get(key);
	}

	public synchronized Object put(long key, Object value) {
		return super.put(key, value);
	}

	public synchronized Object remove(long key) {
		return super.remove(key);
	}

	public synchronized void removeAll() {
		super.removeAll();
	}

	public synchronized int size() {
		return super.size();
	}

	/**
	 * Locked like the other methods, so the text is built from one state of the table.
	 */
	public synchronized String toString() {
		return super.toString();
	}
}
