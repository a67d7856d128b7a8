package com.zalnoren.mbs.impl.services.da.internal;

import java.util.Map;

/**
 * The DAPropertyArray class represents an array of properties with values. It
 * manages the procedure of adding the properties and provides access to them,
 * keeping them sorted by hash code.
 * 
 * In addition, this class supports two methods from Map class: put<V>()
 * remove<V>().
 */
public class DAPropertyArray<V> {

	/**
	 * Used only by getCopy, which assigns the arrays and size directly after construction.
	 */
	private DAPropertyArray() {
	}

	/**
	 * The capacity must be at least 1, because put doubles a full array and a zero-length array
	 * would stay at zero length and fail on insert.
	 */
	public DAPropertyArray(int capacity) {
		this.properties = new DAProperty[capacity];
		this.values = new Object[capacity];
		this.size = 0;
	}

	/**
	 * Puts a new entry to this DAPropertyArray.
	 * 
	 * This method supports the functionality of the put(Object key, Object
	 * value) method of the Map interface for keys of type DAProperty.
	 * 
	 * @param property
	 *            the property to add
	 * 
	 * @param value
	 *            the value to associate with property
	 * 
	 * @return the previous value associated with property, or null if there was
	 *         no mapping for the property.
	 */
	public V put(DAProperty property, V value) {
		synchronized (this) {
			int index = 0;
			if (size > 0) {
				int compareTo = property.compareTo(properties[size - 1]);
				// A property that sorts after the last entry is appended without a scan; this
				// check relies on compareTo returning exactly 1, 0 or -1.
				if (compareTo != 1) {
					// A linear scan over the sorted entries stops at an equal property, whose
					// value is replaced, or at the first larger one, which becomes the insertion
					// point.
					while (index < size) {
						compareTo = property.compareTo(properties[index]);
						switch (compareTo) {
						case 0:
							V previousValue = (V) values[index];
							values[index] = value;
							return previousValue;
						case -1:
							break;
						}
						if (compareTo == -1) {
							break;
						}
						index++;
					}
				} else {
					index = size;
				}

				// On a full array, the copy into a doubled array leaves index empty, so the insert
				// and the grow happen in one pass; for example, 4 entries with index 1 become
				// slots 0, 2, 3 and 4 of an 8-slot array.
				if (size == properties.length) {
					DAProperty[] temp = new DAProperty[size * 2];
					Object[] tempVal = new Object[temp.length];

					if (index != size) {
						System.arraycopy(properties, 0, temp, 0, index);
						System.arraycopy(values, 0, tempVal, 0, index);
						System.arraycopy(properties, index, temp, index + 1,
								size - index);
						System.arraycopy(values, index, tempVal, index + 1,
								size - index);
					} else {
						System.arraycopy(properties, 0, temp, 0, size);
						System.arraycopy(values, 0, tempVal, 0, size);
					}

					properties = temp;
					values = tempVal;
				} else if (index != size) {
					System.arraycopy(properties, index, properties, index + 1,
							size - index);
					System.arraycopy(values, index, values, index + 1, size
							- index);
				}
			}

			// Also reached with size 0, where index is 0 and nothing needs to be shifted.
			properties[index] = property;
			values[index] = value;
			size++;

			return null;
		}
	}

	/**
	 * Removes a property with the given name from this DAPropertyArray.
	 * 
	 * @param property
	 *            the property to remove
	 * 
	 * @return the value of property if found, or null if property was not found
	 *         in this DAPropertyArray.
	 */
	public V remove(String property) {
		synchronized (this) {
			int index = indexOf(property);
			if (index == -1) {
				return null;
			}

			return remove(index);
		}
	}

	/**
	 * Removes the property at the specified position and returns its value.
	 * 
	 * @param index
	 *            the index of the property to remove
	 * 
	 * @return the previous value of the property at the specified index
	 */
	public synchronized V remove(int index) {
		// The index must be below size; the caller is responsible for this, because only the array
		// bounds are checked.
		V value = (V) values[index];
		System.arraycopy(properties, index + 1, properties, index, size - index
				- 1);
		// The freed last slot keeps its old references; only size marks it as unused.
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
		return value;
	}

	/**
	 * Returns the index of the first occurrence of the specified DAProperty in
	 * this DAPropertyArray
	 * 
	 * @param property
	 *            the property to search for
	 * 
	 * @return the index of the first occurrence of the property in this
	 *         DAPropertyArray, or -1 if this DAPropertyArray does not contain
	 *         this property
	 */
	public synchronized int indexOf(DAProperty property) {
		if (size == 0) {
			return -1;
		}

		// The private indexOf reads properties[size - 1], so each public caller returns -1 for an
		// empty array before it calls it.
		return indexOf(property.propertyName, property.hashCode, 0);
	}

	/**
	 * Returns the index of the first occurrence of the specified DAProperty in
	 * this DAPropertyArray. The search begins at the specified index.
	 * 
	 * @param property
	 *            the property to search for
	 * 
	 * @param start
	 *            the index to start searching from
	 * 
	 * @return the index of the first occurrence of the property in this
	 *         DAPropertyArray at position greater than or equal to index, or -1
	 *         if no such property is found
	 */
	public synchronized int indexOf(DAProperty property, int start) {
		if (size == 0) {
			return -1;
		}

		return indexOf(property.propertyName, property.hashCode, start);
	}

	/**
	 * Returns the index of the first occurrence of a property with the
	 * specified name in this DAPropertyArray
	 * 
	 * @param property
	 *            the property name to search for
	 * 
	 * @return the index of the first occurrence of a property 'name' in this
	 *         DAPropertyArray, or -1 if this DAPropertyArray does not contain
	 *         property with that name
	 */
	public synchronized int indexOf(String property) {
		if (size == 0) {
			return -1;
		}

		int hashCode = property.hashCode();
		return indexOf(property, hashCode, 0);
	}

	/**
	 * Returns the value associated with the property with given name and
	 * hashCode.
	 * 
	 * @param property
	 *            the property name whose associated value is to be returned
	 * 
	 * @param hashCode
	 *            the hash code of property
	 * 
	 * @return the value to which this DAPropertyArray maps the specified
	 *         property name and hash code, or null if there is no such value
	 */
	public synchronized V get(String property, int hashCode) {
		// Like the public indexOf overloads, get checks for size 0 before it calls the private
		// indexOf.
		if (size == 0) {
			return null;
		}
		int index = indexOf(property, hashCode, 0);
		return index == -1 ? null : (V) values[index];
	}

	private int indexOf(String property, int hashCode, int start) {
		// The entries are ordered by hash code, so a hash larger than the last one, or smaller
		// than the current one, ends the search early.
		if (hashCode > properties[size - 1].hashCode) {
			return -1;
		}
		// More than one entry can share a hash code, so equals also compares the name.
		for (int i = start; i < size; i++) {
			if (hashCode < properties[i].hashCode) {
				return -1;
			}
			if (properties[i].equals(property, hashCode)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The entries are not ordered by the lowercase hash code, so this lookup scans every entry.
	 */
	public V getLowercase(String lowerProp, int hashCode) {
		synchronized (this) {
			for (int i = 0; i < size; i++) {
				if (hashCode == properties[i].lowerHashCode
						&& lowerProp.equals(properties[i].lowerPropertyName)) {
					return (V) values[i];
				}
			}
			return null;
		}
	}

	/**
	 * Returns the number of entries in this DAPropertyArray
	 * 
	 * @return the number of entries in this DAPropertyArray
	 */
	public int size() {
		return size;
	}

	/**
	 * Fills the specified map with the properties of this DAPropertyArray
	 * 
	 * @param map
	 *            the map to be filled
	 */
	public synchronized void toMap(Map<String, ? super V> map) {
		for (int i = 0; i < size; i++) {
			map.put(properties[i].propertyName, (V) values[i]);
		}
	}

	/**
	 * Returns the property at the specified index
	 * 
	 * @param index
	 *            the index of the property to search in this DAPropertyArray
	 * 
	 * @return the property at the specified index in this DAPropertyArray
	 */
	public synchronized DAProperty getProperty(int index) {
		return properties[index];
	}

	/**
	 * Returns the value of the property at the specified index
	 * 
	 * @param index
	 *            the index of the property to search in this DAPropertyArray
	 * 
	 * @return the value of the property at the specified index
	 */
	public synchronized V getValue(int index) {
		return (V) values[index];
	}

	/**
	 * Adds all the properties and values from the specified
	 * DAPropertyArray<V> to this DAPropertyArray
	 * 
	 * @param dap
	 *            the DAPropertyArray to be copied
	 */
	public void putAll(DAPropertyArray<? extends V> dap) {
		putAll(dap, false);
	}

	public void putAll(DAPropertyArray<? extends V> dap,
			boolean isReported) {
		// The merge reads a snapshot of dap, so only this array is locked.
		dap = dap.getCopy();
		synchronized (this) {
			if (dap.size == 0) {
				return;
			}

			// The merge builds new arrays sized for the worst case with no shared keys, so entries
			// unused after duplicates are merged stay null beyond size.
			DAProperty[] newProps = new DAProperty[size + dap.size];
			Object[] newVals = new Object[newProps.length];

			int myindex = 0, dapindex = 0, index = 0;
			while (myindex < size && dapindex < dap.size) {
				int comp = properties[myindex].compareTo(dap.properties[dapindex]);

				if (comp == -1) {
					newProps[index] = properties[myindex];
					newVals[index] = values[myindex];
					index++;
					myindex++;
				} else {
					// When isReported is true, a null value in dap is skipped; if the key is also
					// present here, the local entry is skipped too, so the key is removed.
					if (isReported && dap.values[dapindex] == null) {
						dapindex++;
						myindex += (comp == 0 ? 1 : 0);
						continue;
					}
					newProps[index] = dap.properties[dapindex];
					newVals[index] = dap.values[dapindex];
					index++;
					dapindex++;
					// On equal keys, the value from dap wins, and both cursors move forward.
					myindex += (comp == 0 ? 1 : 0);
				}
			}

			// Only one of the two inputs can have entries left after the merge loop; the rest are
			// copied unchanged.
			if (myindex < size) {
				System.arraycopy(properties, myindex, newProps, index, size
						- myindex);
				System.arraycopy(values, myindex, newVals, index, size - myindex);
				size = index + size - myindex;
			} else if (dapindex < dap.size) {
				if (!isReported) {
					System.arraycopy(dap.properties, dapindex, newProps, index,
							dap.size - dapindex);
					System.arraycopy(dap.values, dapindex, newVals, index,
							dap.size - dapindex);
					size = index + dap.size - dapindex;
				} else {
					for (; dapindex < dap.size; dapindex++) {
						if (dap.values[dapindex] != null) {
							newProps[index] = dap.properties[dapindex];
							newVals[index] = dap.values[dapindex];
							index++;
						}
					}
					size = index;
				}
			} else {
				size = index;
			}

			properties = newProps;
			values = newVals;
		}
	}

	/**
	 * Removes from this DAPropertyArray all the properties that are included in
	 * the specified DAPropertyArray
	 * 
	 * @param dap
	 *            the DAPropertyArray to be removed
	 */
	public synchronized void remove(DAPropertyArray<? extends V> dap) {
		synchronized (dap) {
			if (size == 0) {
				return;
			}

			// Both arrays are walked from the end, so each removal shifts only entries that have
			// already been passed.
			int myindex = size - 1, dapindex = dap.size - 1;
			while (myindex >= 0 && dapindex >= 0) {
				int comp = properties[myindex].compareTo(dap.properties[dapindex]);
				switch (comp) {
				case 0:
					System.arraycopy(properties, myindex + 1, properties,
							myindex, size - myindex - 1);
					System.arraycopy(values, myindex + 1, values, myindex, size
							- myindex - 1);
					size--;
					myindex--;
					dapindex--;
					break;
				case 1:
					myindex--;
					break;
				case -1:
					dapindex--;
					break;
				}
			}
		}
	}

	public String toString() {
		StringBuffer result;
		synchronized (this) {
			// The buffer size is only an initial guess of about 10 characters per entry.
			result = new StringBuffer(size * 10);
			result.append('{');
			for (int i = 0; i < size; i++) {
				result.append(properties[i].propertyName).append('=').append(
						values[i]);
				if (i < size - 1) {
					result.append(", ");
				}
			}
		}
		result.append('}');
		return result.toString();
	}

	/**
	 * Compares this DAPropertyArray with another instance of
	 * DAPropertyArray
	 * 
	 * @param o
	 *            the object to compare this DAPropertyArray against
	 * 
	 * @return true if this DAPropertyArray has the same properties with the
	 *         same values that the passed DAPropertyArray and false
	 *         otherwise(the object param is instance of DAPropertyArray too)
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof DAPropertyArray) {
			// A snapshot of o is compared, so only this array is locked.
			DAPropertyArray dac = ((DAPropertyArray) o).getCopy();

			// A null value in this array matches only a null value in the other array.
			synchronized (this) {
				if (dac.size != size) {
					return false;
				}

				for (int i = 0; i < size; i++) {
					int index = dac.indexOf(properties[i]);
					if (index == -1) {
						return false;
					}

					if (values[i] == null ? dac.values[index] != null
							: !values[i].equals(dac.values[index])) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the specified DAPropertyArray is added to this
	 * DAPropertyArray.
	 * 
	 * @param other
	 *            the DAPropertyArray to be checked
	 * 
	 * @return true if all properties of the given DAPropertyArray are added to
	 *         this DAPropertyArray, false otherwise
	 */
	public synchronized boolean contains(DAPropertyArray<V> other) {
		synchronized (other) {
			if (size < other.size) {
				return false;
			}

			// Because index++ runs after each match, the next search starts one slot further on;
			// this relies on other being in the same sorted order.
			for (int i = 0, index = 0; i < other.size; i++, index++) {
				index = indexOf(other.properties[i], index);
				if (index == -1) {
					return false;
				} else if (values[index] == null ? other.values[i] != null
						: !values[index].equals(other.values[i])) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Obtains new DAPropertyArray with a copy of all DAProperties and their
	 * corresponding values, which are actually added to this DAPropertyArray.
	 * 
	 * @return DAPropertyArray with all DAProperties and their corresponding
	 *         values that are actually added to this DAPropertyArray.
	 */
	public DAPropertyArray<V> getCopy() {
		DAPropertyArray<V> result = new DAPropertyArray<V>();
		synchronized (this) {
			// The copy is shallow: the arrays are new, but the DAProperty and value objects are
			// shared.
			result.properties = properties.clone();
			result.values = values.clone();
			result.size = size;
		}
		return result;
	}

	/**
	 * The size of this DAPropertyArray.
	 */
	private int size;

	/**
	 * Represent an array of properties from DAProperty class.
	 */
	private DAProperty[] properties;

	/**
	 * Represent an array of values, which correspond to the properties in the
	 * array of properties.
	 */
	private Object[] values;

}
