package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import java.util.Iterator;
import java.util.Map;

/**
 * This class contains all property for use in the container. It's organized as an array where
 * each property is added in a hand-defined position so the array to be sorted at all time.
 * This manager creates property from specified metadata.
 */
public class HDMPropertyManager9 {
	private HDMProperty9[] properties;
	private int size;
	
	public HDMPropertyManager9() {
		properties =  new HDMProperty9[64];
		size = 0;
	}
	
	/**
	 * Returns {@link HDMPropertyArray9} corresponding to specified metadata.
	 * 
	 * @param metadata metadata
	 * @return {@link HDMPropertyArray9} corresponding to specified metadata
	 */
	public HDMPropertyArray9 getHDMPropertyArray(Map metadata) {
		// Returns null, not an empty array, for a null or empty map. Keys and values must be
		// Strings.
		if ((metadata == null) || (metadata.size() == 0)) {
			return null;
		}
		
		HDMPropertyArray9 props = new HDMPropertyArray9(metadata.size());
		Iterator it = metadata.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			
			// The metadata size gives the array's initial capacity, so no growth happens during
			// this loop.
			HDMProperty9 prop = getProperty(key, key.hashCode());
			props.put(prop, value);
		}
		
		return props;
	}
	
	/**
	 * Puts key-value pair in {@link HDMPropertyArray9}.
	 * 
	 * @param props {@link HDMPropertyArray9} in which to put new value
	 * @param key key to be put
	 * @param value value to be put
	 */
	public void put(HDMPropertyArray9 props, String key, String value) {
		HDMProperty9 prop = getProperty(key, key.hashCode());
		props.put(prop, value);
	}
	
	/**
	 * Inserts after any entries with an equal hash, keeping the order stable. The caller holds the
	 * lock from getProperty.
	 */
	private void addProperty(HDMProperty9 property) {
		int index = 0;
		if (size > 0) {
			int hashCode = property.hashCode;
			if (hashCode > properties[size - 1].hashCode) {
				index = size;
			}
			else {
				while (index < size) {
					if (hashCode < properties[index].hashCode) {
						break;
					}
					index++;
				}
			}
			if (size == properties.length) {
				HDMProperty9[] temp = new HDMProperty9[size * 2];
				if (index != size) {
					System.arraycopy(properties, 0, temp, 0, index);
					System.arraycopy(properties, index, temp, index + 1, (size - index));
				}
				else {
					System.arraycopy(properties, 0, temp, 0, size);
				}
				
				properties = temp;
			}
			else {
				if (index != size) {
					System.arraycopy(properties, index, properties, index + 1, (size - index));
				}
			}
		}
		properties[index] = property;
		size++;
	}
	
	private HDMProperty9 createProperty(String ik, int hashCode) {
		String lowerKey = ik.trim().toLowerCase();
		int lowerHashCode = lowerKey.hashCode();

		HDMProperty9 prop = new HDMProperty9(ik, lowerKey, hashCode, lowerHashCode);
		addProperty(prop);
		
		return prop;
	}
	
	private synchronized HDMProperty9 getProperty(String ik, int hashCode) {
		// A new name is created when the scan passes its hash position without a name match.
		// Different names with the same hash therefore all live side by side.
		if ((size == 0) || (hashCode > properties[size - 1].hashCode)) {
			return createProperty(ik, hashCode);
		}
		
		for (int i = 0; i < size; i++) {
			if (hashCode < properties[i].hashCode) {
				return createProperty(ik, hashCode);
			}
			
			if (hashCode == properties[i].hashCode) {
				if (ik.equals(properties[i].propertyName)) {
					return properties[i];
				}
			}
		}
		
		return createProperty(ik, hashCode);
	}
}
