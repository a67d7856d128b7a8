package com.zalnoren.mbs.impl.services.da.internal;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The DAPropertyManager class represents a DAProperty manager, which is used
 * to create a handle-based DAProperty. Typically to each property correspond
 * only one handle-based DAProperty.
 */
public class DAPropertyManager {

	/**
	 * Creates a new instance of the DAPropertyManager class.
	 */
	public DAPropertyManager() {
		// The registry starts with 64 slots and doubles when it is full.
		properties = new DAProperty[64];
		size = 0;
	}

	/**
	 * Creates a new DAPropertyArray which contains all the properties and
	 * values from map
	 * 
	 * @param map
	 *            the map to be used for new DAPropertyArray creation
	 * 
	 * @return the new DAPropertyArray created.
	 */
	public <V> DAPropertyArray<V> getDAPropertyArray(
			Map<String, ? extends V> map) {
		// An empty or null map gives null rather than an empty array.
		if (map == null || map.size() == 0) {
			return null;
		}

		// The capacity is at least 1 here, as the DAPropertyArray constructor requires.
		DAPropertyArray<V> da = new DAPropertyArray<V>(map.size());
		Iterator<? extends Entry<String, ? extends V>> iterator = map
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, ? extends V> item = iterator.next();
			String propertyName = item.getKey();
			DAProperty prop = getProperty(propertyName, propertyName.hashCode());
			da.put(prop, item.getValue());
		}

		return da;
	}

	/**
	 * Puts a new property and value to the given DAPropertyArray.
	 * 
	 * This method is implemented to support put(Object key, Object value)
	 * method of a Map interface.
	 * 
	 * @param daph
	 *            the DAPropertyArray to which the property and value will be
	 *            added
	 * @param propertyName
	 *            the name of the property that will be added
	 * @param value
	 *            the value of the added property
	 * 
	 * @return the previous value of the property, or null if there was no
	 *         property associated with this key in the specified
	 *         DAPropertyArray.
	 */
	public <V> V put(DAPropertyArray<V> daph, String propertyName, V value) {
		DAProperty prop = getProperty(propertyName, propertyName.hashCode());
		return daph.put(prop, value);
	}

	private void addProperty(DAProperty prop) {
		int index = 0;
		if (size > 0) {
			if (prop.hashCode > properties[size - 1].hashCode) {
				index = size;
			} else {
				while (index < size) {
					// Using >= places a new property after existing ones with the same hash, which
					// keeps earlier instances found first.
					if (prop.hashCode >= properties[index].hashCode) {
						index++;
					} else {
						break;
					}
				}
			}

			if (size == properties.length) {
				DAProperty[] temp = new DAProperty[size * 2];
				if (index != size) {
					System.arraycopy(properties, 0, temp, 0, index);
					System.arraycopy(properties, index, temp, index + 1, size
							- index);
				} else {
					System.arraycopy(properties, 0, temp, 0, size);
				}
				properties = temp;
			} else if (index != size) {
				System.arraycopy(properties, index, properties, index + 1, size
						- index);
			}
		}
		properties[index] = prop;
		size++;
	}

	private DAProperty createProperty(String propertyName, int hashCode) {
		// The lowercase form is trimmed, so names that differ only in outer whitespace share
		// lowerPropertyName.
		String lowerPropertyName = propertyName.trim().toLowerCase();
		int lowerHashCode = lowerPropertyName.hashCode();
		DAProperty prop = new DAProperty(propertyName, lowerPropertyName,
				hashCode, lowerHashCode);
		// addProperty is not synchronized, and it is reached only from within the synchronized
		// getProperty.
		addProperty(prop);
		return prop;
	}

	/**
	 * Returns the DAProperty for the specified property name and hash code
	 * 
	 * @param propertyName
	 *            the property name to be searched
	 * @param hashCode
	 *            the hash code for given property name
	 * 
	 * @return exact reference for DAProperty
	 * 
	 */
	private synchronized DAProperty getProperty(String propertyName,
			int hashCode) {
		// Each name maps to a single shared DAProperty instance, which DAPropertyArray's compareTo
		// and equals are applied to.
		if (size == 0 || hashCode > properties[size - 1].hashCode) {
			return createProperty(propertyName, hashCode);
		}

		for (int i = 0; i < size; i++) {
			if (hashCode < properties[i].hashCode) {
				return createProperty(propertyName, hashCode);
			}

			if (properties[i].equals(propertyName, hashCode)) {
				return properties[i];
			}
		}

		return createProperty(propertyName, hashCode);
	}

	/**
	 * The properties handled by this manager.
	 */
	private DAProperty[] properties;

	/**
	 * The size of properties.
	 */
	private int size;
}
