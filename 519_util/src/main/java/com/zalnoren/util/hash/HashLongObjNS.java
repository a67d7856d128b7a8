package com.zalnoren.util.hash;

/**
 * A hash table from long keys to object values, not synchronized. It uses open addressing with
 * linear probing: slot {@code i} is in use exactly when {@code values[i] != null}, and then
 * {@code keys[i]} is its key; the key of a free slot is 0. Null values cannot be stored.
 */
public class HashLongObjNS {

	/** Keys of the slots; 0 where {@link #values} is null. */
	public long[] keys;

	/** Values of the slots; null marks a free slot. */
	public Object[] values;

	private int count;
	private final double loadFactor;
	private int threshold;

	public HashLongObjNS() {
		this(11);
	}

	public HashLongObjNS(int initialCapacity) {
		this(initialCapacity, 0.75);
	}

	/**
	 * @param initialCapacity the expected number of entries
	 * @param loadFactor how full the table may get before it grows, in (0, 1]
	 */
	public HashLongObjNS(int initialCapacity, double loadFactor) {
		this.loadFactor = loadFactor > 0 && loadFactor <= 1 ? loadFactor : 0.75;
		int capacity = (int) Math.ceil(Math.max(initialCapacity, 1) / this.loadFactor) + 1;
		// Sized so the expected entries fit below the load factor. Example: 11 at 0.75 gives
		// ceil(14.67) + 1 = 16 slots, threshold 12.
		keys = new long[capacity];
		values = new Object[capacity];
		// Capped at capacity - 1 so at least one slot stays free. Probe loops stop only at a null
		// slot, and a full table (load factor 1) would loop forever.
		threshold = Math.min((int) (capacity * this.loadFactor), capacity - 1);
	}

	/**
	 * @return the value for the key, or null if there is none
	 */
	public Object get(long key) {
		int i = indexOf(key);
		return i < 0 ? null : values[i];
	}

	/**
	 * @param value the value; must not be null
	 * @return the previous value for the key, or null
	 */
	public Object put(long key, Object value) {
		// Null marks a free slot, so it cannot be a value; get and remove returning null therefore
		// always means absent.
		if (value == null) {
			throw new NullPointerException("value");
		}
		int i = slot(key);
		while (values[i] != null) {
			if (keys[i] == key) {
				Object old = values[i];
				values[i] = value;
				return old;
			}
			i = next(i);
		}
		keys[i] = key;
		values[i] = value;
		// The table grows after the insert that passes the threshold.
		if (++count > threshold) {
			rehash();
		}
		return null;
	}

	/**
	 * @return the removed value, or null if the key was not present
	 */
	public Object remove(long key) {
		int i = indexOf(key);
		if (i < 0) {
			return null;
		}
		Object old = values[i];
		// Freed slots get key 0 to keep the slot invariant.
		keys[i] = 0;
		values[i] = null;
		count--;
		// Move later entries of the same probe run back, so that no lookup stops at the new gap.
		int free = i;
		for (int j = next(i); values[j] != null; j = next(j)) {
			int home = slot(keys[j]);
			// The entry at j may fill the gap only if its home is outside the cyclic range (free,
			// j]. Example: with free 3 and j 5, home 4 stays put and home 2 moves to 3.
			if ((j > free) ? (home <= free || home > j) : (home <= free && home > j)) {
				keys[free] = keys[j];
				values[free] = values[j];
				keys[j] = 0;
				values[j] = null;
				free = j;
			}
		}
		return old;
	}

	/** Removes all entries. */
	public void removeAll() {
		for (int i = 0; i < values.length; i++) {
			keys[i] = 0;
			values[i] = null;
		}
		count = 0;
	}

	/** @return the number of entries */
	public int size() {
		return count;
	}

	/** @return the entries as {@code {key=value, ...}} */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(keys[i]).append('=').append(values[i]);
			}
		}
		return sb.append('}').toString();
	}

	private int indexOf(long key) {
		for (int i = slot(key); values[i] != null; i = next(i)) {
			if (keys[i] == key) {
				return i;
			}
		}
		return -1;
	}

	private int slot(long key) {
		// Folds the high half into the low one so keys differing only above bit 31 spread out. The
		// mask drops the sign: 1L << 32 gives 1, slot 1 of 16.
		return (int) ((key ^ (key >>> 32)) & 0x7FFFFFFF) % values.length;
	}

	private int next(int i) {
		return (i + 1 == values.length) ? 0 : i + 1;
	}

	private void rehash() {
		long[] oldKeys = keys;
		Object[] oldValues = values;
		// Doubles and adds one, keeping the size odd: 16 becomes 33.
		int capacity = oldValues.length * 2 + 1;
		// The public arrays are replaced, so references to the old ones see a stale table.
		keys = new long[capacity];
		values = new Object[capacity];
		threshold = Math.min((int) (capacity * loadFactor), capacity - 1);
		// The count is reset because put counts each entry again. The threshold is set before
		// reinsertion, so this does not grow again.
		count = 0;
		for (int i = 0; i < oldValues.length; i++) {
			if (oldValues[i] != null) {
				put(oldKeys[i], oldValues[i]);
			}
		}
	}
}
