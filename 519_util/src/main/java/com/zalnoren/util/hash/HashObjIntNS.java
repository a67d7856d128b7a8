package com.zalnoren.util.hash;

/**
 * A hash table from object keys to int values, not synchronized. It uses open addressing with
 * linear probing: slot {@code i} is in use exactly when {@code keys[i] != null}, and then
 * {@code values[i]} is its value. A missing key reads as -1. Keys are compared with
 * {@code equals} or, if so constructed, by identity.
 */
public class HashObjIntNS {

	/** Keys of the slots; null marks a free slot. */
	public Object[] keys;

	/** Values of the slots; meaningful only where {@link #keys} is not null. */
	public int[] values;

	private int count;
	private final double loadFactor;
	private int threshold;
	private final boolean useEquals;

	/**
	 * Keys are compared with equals and hashCode.
	 */
	public HashObjIntNS(int initialCapacity) {
		this(initialCapacity, true);
	}

	/**
	 * @param initialCapacity the expected number of entries
	 * @param useEquals true to compare keys with equals and hashCode, false to compare them by
	 *        identity (their own methods are then never called)
	 */
	public HashObjIntNS(int initialCapacity, boolean useEquals) {
		this.useEquals = useEquals;
		this.loadFactor = 0.75;
		// One free slot more than the load factor needs, so a probe always meets a null. For 12:
		// ceil(12 / 0.75) + 1 = 17 slots, threshold 12, and the 13th put grows the table.
		int capacity = (int) Math.ceil(Math.max(initialCapacity, 1) / loadFactor) + 1;
		keys = new Object[capacity];
		values = new int[capacity];
		// The cap of capacity - 1 keeps at least one slot free, which ends every probe loop.
		threshold = Math.min((int) (capacity * loadFactor), capacity - 1);
	}

	/**
	 * @return the value for the key, or -1 if there is none
	 */
	public int get(Object key) {
		int i = indexOf(key);
		// A stored -1 reads the same as a missing key.
		return i < 0 ? -1 : values[i];
	}

	/**
	 * @param key the key; must not be null
	 * @return the previous value for the key, or -1
	 */
	public int put(Object key, int value) {
		if (key == null) {
			throw new NullPointerException("key");
		}
		int i = slot(key);
		while (keys[i] != null) {
			if (same(keys[i], key)) {
				int old = values[i];
				values[i] = value;
				return old;
			}
			i = next(i);
		}
		keys[i] = key;
		values[i] = value;
		if (++count > threshold) {
			rehash();
		}
		return -1;
	}

	/**
	 * @return the removed value, or -1 if the key was not present
	 */
	public int remove(Object key) {
		int i = indexOf(key);
		if (i < 0) {
			return -1;
		}
		int old = values[i];
		keys[i] = null;
		count--;
		// Move later entries of the same probe run back, so that no lookup stops at the new gap.
		int free = i;
		for (int j = next(i); keys[j] != null; j = next(j)) {
			int home = slot(keys[j]);
			// Moves the entry at j to free unless its home slot lies cyclically in (free, j].
			// Example with 7 slots: free 2, j 3 with home 2 moves, because 2 <= 2. A home of 3
			// stays.
			if ((j > free) ? (home <= free || home > j) : (home <= free && home > j)) {
				keys[free] = keys[j];
				values[free] = values[j];
				keys[j] = null;
				free = j;
			}
		}
		return old;
	}

	/** @return the number of entries */
	public int size() {
		return count;
	}

	private int indexOf(Object key) {
		if (key == null) {
			return -1;
		}
		for (int i = slot(key); keys[i] != null; i = next(i)) {
			if (same(keys[i], key)) {
				return i;
			}
		}
		return -1;
	}

	private boolean same(Object stored, Object key) {
		// Identity is checked first, so equals is called only on different objects. stored is
		// never null here.
		return stored == key || (useEquals && stored.equals(key));
	}

	private int slot(Object key) {
		int hash = useEquals ? key.hashCode() : System.identityHashCode(key);
		// Clearing the sign bit keeps the index non-negative for negative hash codes.
		return (hash & 0x7FFFFFFF) % keys.length;
	}

	private int next(int i) {
		return (i + 1 == keys.length) ? 0 : i + 1;
	}

	private void rehash() {
		Object[] oldKeys = keys;
		int[] oldValues = values;
		// 17 slots grow to 35, threshold 26.
		int capacity = oldKeys.length * 2 + 1;
		keys = new Object[capacity];
		values = new int[capacity];
		threshold = Math.min((int) (capacity * loadFactor), capacity - 1);
		// put counts the entries again. It cannot rehash in turn, because count stays below the
		// new threshold.
		count = 0;
		for (int i = 0; i < oldKeys.length; i++) {
			if (oldKeys[i] != null) {
				put(oldKeys[i], oldValues[i]);
			}
		}
	}
}
