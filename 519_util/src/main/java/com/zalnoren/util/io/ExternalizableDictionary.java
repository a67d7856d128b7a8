package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A {@link Hashtable} that can write itself to a stream and read itself back: the entry count,
 * then each key and value with a type tag. Keys and values may be strings, primitive wrappers,
 * arrays, collections, maps and {@link Externalizable} objects.
 */
public class ExternalizableDictionary extends Hashtable implements Externalizable {

	private static final long serialVersionUID = 1L;

	public ExternalizableDictionary() {
		super();
	}

	public ExternalizableDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	public ExternalizableDictionary(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Puts all entries of the given dictionary into this one.
	 */
	public synchronized void copyFrom(Dictionary source) {
		// Entries of source replace those with equal keys already here. Hashtable.put throws
		// NullPointerException if source yields a null value.
		for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			put(key, source.get(key));
		}
	}

	public synchronized void writeObject(OutputStream os) throws Exception {
		Values.writeDictionary(this, os);
	}

	/**
	 * Adds the entries read from the stream to this dictionary.
	 */
	public synchronized void readObject(InputStream is) throws Exception {
		// A null loader makes Values use its own class loader. Entries read are added to those
		// already present; the table is not cleared first.
		Values.readMap(this, is, null);
	}
}
