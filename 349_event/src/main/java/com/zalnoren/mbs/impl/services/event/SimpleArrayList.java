package com.zalnoren.mbs.impl.services.event;

/**
 * A plain list over an array, read without locks by the event deliveries. A delivery takes the
 * current {@link #data} array as its snapshot and raises {@link #shared}; while shared is above
 * zero, a change copies the array first, so a snapshot is never changed under its reader, and the
 * new array starts unshared. The array always keeps a null after the last element, where a
 * reader of a snapshot stops. Callers lock around changes.
 */
public final class SimpleArrayList {

	/** The elements, from index 0 up to {@link #size}, then nulls. */
	Object[] data;

	/** The number of elements. */
	int size;

	/** The number of deliveries that still read the current {@link #data} array. */
	int shared;

	SimpleArrayList(int capacity) {
		// One slot more than the capacity keeps room for the closing null.
		data = new Object[capacity + 1];
	}

	/**
	 * Appends the element.
	 */
	void add(Object element) {
		// Grows before the new element would take the last null: capacity 3 (length 4) holding 3
		// elements doubles to 8 on the next add. A shared array is copied even when no growth is
		// needed.
		if (shared > 0 || size + 1 >= data.length) {
			Object[] copy = new Object[size + 1 >= data.length ? data.length * 2 : data.length];
			System.arraycopy(data, 0, copy, 0, size);
			data = copy;
			shared = 0;
		}
		data[size++] = element;
	}

	/**
	 * Removes the first occurrence of the element.
	 *
	 * @return true if the element was in the list
	 */
	boolean remove(Object element) {
		int index = indexOf(element);
		if (index == -1) {
			return false;
		}
		// A snapshot is being read, so the array is rebuilt without the element; the old one stays
		// as it was, and the new tail is null by construction.
		if (shared > 0) {
			Object[] copy = new Object[data.length];
			System.arraycopy(data, 0, copy, 0, index);
			System.arraycopy(data, index + 1, copy, index, size - index - 1);
			data = copy;
			shared = 0;
		} else {
			System.arraycopy(data, index + 1, data, index, size - index - 1);
			// Clears the freed slot so a null still follows the last element.
			data[size - 1] = null;
		}
		size--;
		return true;
	}

	/**
	 * @return the element at the index
	 */
	Object get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index + " >= " + size);
		}
		return data[index];
	}

	private int indexOf(Object element) {
		for (int i = 0; i < size; i++) {
			if (element == null ? data[i] == null : element.equals(data[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return true if the list holds the element
	 */
	public boolean contains(Object element) {
		return indexOf(element) != -1;
	}

	/**
	 * For a list of topic prefixes (the topics that ended in "/*"): whether one of them matches
	 * the topic, that is, the topic starts with the prefix and a '/'.
	 *
	 * @param topic an event topic
	 */
	public boolean containsPref(String topic) {
		for (int i = 0; i < size; i++) {
			String prefix = (String) data[i];
			// Prefix "a/b" matches "a/b/c" but neither "a/b" nor "a/bc". Every element must be a
			// String.
			if (topic.length() > prefix.length() && topic.startsWith(prefix) && topic.charAt(prefix.length()) == '/') {
				return true;
			}
		}
		return false;
	}
}
