package com.zalnoren.mbs.impl.services.http;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Simple implementation of an immutable hashtable.
 */
class ImmutableHashTable extends Hashtable {
	
	/**
	 * Constructs a new imutable hashtable using the specified map. 
	 * First copies all entries to itself and then removes the ability 
	 * of changing the hashtable state.
	 * 
	 */
	public ImmutableHashTable(Map map) {
		Set keysSet = map.keySet();
		Iterator keys = keysSet.iterator();
		while(keys.hasNext()) {
			Object key = keys.next();
			// super.put is required because this class's put throws. A null key or value in the
			// source map throws NullPointerException.
			super.put(key, map.get(key));
		}
	}
	
	public synchronized Object put(Object arg0, Object arg1) {
		throw new IllegalAccessError("This Map is immutable!");
	}
	
	public synchronized void putAll(Map arg0) {
		throw new IllegalAccessError("This Map is immutable!");
	}
	
	public synchronized Object remove(Object key) {
		throw new IllegalAccessError("This Map is immutable!");
	}
}
