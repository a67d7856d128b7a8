package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link HashMap} that can write itself to a stream and read itself back: the entry count, then
 * each key and value with a type tag. Keys and values may be strings, primitive wrappers, arrays,
 * collections, maps and {@link Externalizable} objects; the classes of the latter are loaded with
 * the loader given to {@link #setClassLoader}.
 */
public class ExternalizableMap extends HashMap implements Externalizable {

	private static final long serialVersionUID = 1L;

	/** Loader of the classes of Externalizable values and object arrays; null means this class's. */
	private transient ClassLoader classLoader;

	public ExternalizableMap() {
		super();
	}

	public ExternalizableMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * @param map the entries to start with
	 */
	public ExternalizableMap(Map map) {
		super(map);
	}

	/**
	 * Sets the class loader used to create the values read back by {@link #readObject}.
	 */
	public void setClassLoader(ClassLoader classLoader) {
		// The loader is transient and not written by writeObject, so it must be set on each map
		// before reading back.
		this.classLoader = classLoader;
	}

	public void writeObject(OutputStream os) throws Exception {
		Values.writeMap(this, os);
	}

	/**
	 * Adds the entries read from the stream to this map.
	 */
	public void readObject(InputStream is) throws Exception {
		// Entries are added to the current contents, and a key read again replaces the earlier
		// value.
		Values.readMap(this, is, classLoader);
	}
}
