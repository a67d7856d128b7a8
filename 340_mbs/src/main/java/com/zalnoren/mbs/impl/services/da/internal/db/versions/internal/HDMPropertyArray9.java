/*
 * Holds a set of property/value pairs in two parallel arrays, kept in the order defined by
 * HDMProperty9.compareTo so that a property and its value share an index. put inserts in order or
 * replaces the value of an existing property, and putAll merges another array in one pass. The
 * name lookups scan from the front and stop early once a stored hashCode exceeds the key's, so
 * they assume that order is ascending by hashCode. Every method that reads or changes state locks
 * this instance, except size(). putAll and equals first take a copy of the other array, so each
 * holds only one lock at a time.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import java.util.Map;

/**
 * This is an array class which contains {@link HDMProperty9}.
 * 
 */
public class HDMPropertyArray9 {
	/**
	 * Only the first size slots of properties and values are in use, and slot i of each forms one
	 * entry.
	 */
	private HDMProperty9[] properties;
	private String[] values;
	private int size;
	
	private HDMPropertyArray9() {}
	
	/**
	 * defSize sets the initial capacity, which put doubles whenever the arrays are full.
	 */
	public HDMPropertyArray9(int defSize) {
		properties = new HDMProperty9[defSize];
		values = new String[defSize];
		size = 0;
	}
	
	public void put(HDMProperty9 property, String value) {
		synchronized (this) {
			int pos = 0;
			
			if (size > 0) {
				// find the sorted insert position, or replace the value of an existing property
				int compareResult = property.compareTo(properties[size - 1]);
				// A result of 1 against the last entry means the property sorts after everything,
				// so it is appended without scanning.
				if (compareResult != 1) {
					// A result of 1 moves on, 0 replaces the value and returns without changing
					// size, and -1 stops at the insert position.
					while (pos < size) {
						compareResult = property.compareTo(properties[pos]);
						switch (compareResult) {
							case 1 : pos++; continue;
							case 0 : values[pos] = value; return;
							case -1 : break;
							default : continue;
						}
						break;
					}
				}
				else {
					pos = size;
				}
				
				// When full, entries are copied into arrays twice as long with a gap at pos; e.g.
				// size 4, pos 1: entry 0 stays at 0 and entries 1..3 move to 2..4.
				if (size == properties.length) {
					HDMProperty9[] temp = new HDMProperty9[size * 2];
					String[] temp2 = new String[temp.length];
					
					if (pos != size) {
						System.arraycopy(properties, 0, temp, 0, pos);
						System.arraycopy(values, 0, temp2, 0, pos);
						System.arraycopy(properties, pos, temp, pos + 1, (size - pos));
						System.arraycopy(values, pos, temp2, pos + 1, (size - pos));
					}
					else {
						System.arraycopy(properties, 0, temp, 0, size);
						System.arraycopy(values, 0, temp2, 0, size);
					}
					properties = temp;
					values = temp2;
				}
				else {
					// Shifts the tail right by one to free slot pos.
					if (pos != size) {
						System.arraycopy(properties, pos, properties, pos + 1, (size - pos));
						System.arraycopy(values, pos, values, pos + 1, (size - pos));
					}
				}
			}
			
			// On an empty array pos is still 0, so this writes the first entry.
			properties[pos] = property;
			values[pos] = value;
			size++;
		}
	}
	
	/**
	 * Returns the removed value, or null if the key is absent, after shifting the later entries
	 * left by one.
	 */
	public String remove(String key) {
		synchronized (this) {
			int index = indexOf(key);
			if (index == -1) {
				return null;
			}
			String ret = values[index];
			System.arraycopy(properties, index + 1, properties, index, (size - index - 1));
			System.arraycopy(values, index + 1, values, index, (size - index - 1));

			size--;
			return ret;
		}
	}
	
	public int indexOf(String key) {
		synchronized (this) {
			if (size == 0) {
				return -1;
			}
			// Returns -1 early if the key's hash lies above the last entry's or below the current
			// entry's.
			int hc = key.hashCode();
			if (hc > properties[size - 1].hashCode) {
				return -1;
			}
			
			for (int i = 0; i < size; i++) {
				if (hc < properties[i].hashCode) {
					return -1;
				}
				
				if (hc == properties[i].hashCode) {
					if (key.equals(properties[i].propertyName)) {
						return i;
					}
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * hashCode is compared with the stored hashCode fields, so the caller must pass the same hash
	 * the property was created with.
	 */
	public String get(String key, int hashCode) {
		synchronized (this) {
			if (size == 0) {
				return null;
			}
			
			if (hashCode > properties[size - 1].hashCode) {
				return null;
			}
			
			for (int i = 0; i < size; i++) {
				if (hashCode < properties[i].hashCode) {
					return null;
				}

				if (hashCode == properties[i].hashCode) {
					if (key.equals(properties[i].propertyName)) {
						return values[i];
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Scans every entry with no early exit, because the order follows the original hash and not
	 * lowerHashCode; key must match lowerPropertyName exactly.
	 */
	public String getLowercase(String key, int lowerHashCode) {
		synchronized (this) {
			for (int i = 0; i < size; i++) {
				if (lowerHashCode == properties[i].lowerHashCode) {
					if (key.equals(properties[i].lowerPropertyName)) {
						return values[i];
					}
				}
			}
			
			return null;
		}
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * Copies each entry into props, replacing values for keys it already holds.
	 */
	public synchronized void toMap(Map<String, ? super String> props) {
		for (int i = 0; i < size; i++) {
			props.put(properties[i].propertyName, values[i]);
		}
	}
	
	public synchronized HDMProperty9 getProperty(int index) {
		return properties[index];
	}
	
	public synchronized String getValue(int index) {
		return values[index];
	}
	
	/**
	 * Merges two sorted runs into new arrays sized for both; on a tie the other array's value
	 * wins. E.g. ours [a,c] and theirs [b,c] give a, b, c(theirs), size 3.
	 */
	public void putAll(HDMPropertyArray9 array) {
		array = array.getCopy();
		synchronized (this) {
			if (array.size == 0) {
				return;
			}
			
			HDMProperty9[] temp = new HDMProperty9[size + array.size];
			String[] temp2 = new String[temp.length];
			int newSize = 0;
			int j = 0, i = 0;
			
			while (i < size && j < array.size) {
				int compareResult = properties[i].compareTo(array.properties[j]);
				if (compareResult == -1) {
					temp[newSize] = properties[i];
					temp2[newSize] = values[i];
					i++;
				}
				else {
					temp[newSize] = array.properties[j];
					temp2[newSize] = array.values[j];
					j++;
					i += (compareResult == 0) ? 1 : 0;
				}
				newSize++;
			}
			
			// Only one input can have entries left, and they are appended as a block.
			if (i < size) {
				System.arraycopy(properties, i, temp, newSize, (size - i));
				System.arraycopy(values, i, temp2, newSize, (size - i));
				size = newSize + size - i;
			}
			else {
				System.arraycopy(array.properties, j, temp, newSize, (array.size - j));
				System.arraycopy(array.values, j, temp2, newSize, (array.size - j));
				size = newSize + array.size - j;
			}
			properties = temp;
			values = temp2;
		}
	}
	
	public String toString() {
		StringBuffer sb;
		synchronized (this) {
			sb = new StringBuffer(size * 10);
			sb.append('{');
			for (int i = 0; i < size; i++) {
				sb.append(properties[i].propertyName).append('=').append(values[i]);
				if (i < size - 1) {
					sb.append(", ");
				}
			}
		}
		sb.append('}');
		
		return sb.toString();
	}
	
	/**
	 * The comparison ignores order: each own entry is looked up by name in the snapshot and its
	 * value compared with equals.
	 */
	public boolean equals(Object value) {
		if (value == this) {
			return true;
		}
		if (!(value instanceof HDMPropertyArray9)) {
			return false;
		}
			
		HDMPropertyArray9 hpa = ((HDMPropertyArray9)value).getCopy();
		// Compares against a snapshot of the other array, so only this array is locked.
		synchronized (this) {
			if (hpa.size != size) {
				return false;
			}

			for (int i = 0; i < size; i++) {
				int index = hpa.indexOf(properties[i].propertyName);
				if (index == -1) {
					return false;
				}
				if (!values[i].equals(hpa.values[index])) {
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * The arrays are cloned so the copy changes independently, but the HDMProperty9 objects are
	 * shared.
	 */
	public HDMPropertyArray9 getCopy() {
		HDMPropertyArray9 result = new HDMPropertyArray9();
		synchronized (this) {
			result.properties = properties.clone();
			result.values = values.clone();
			result.size = size;
		}
		return result;
	}
}
