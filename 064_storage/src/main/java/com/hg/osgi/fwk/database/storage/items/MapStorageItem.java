/*
 * Holds one nullable string-to-string map sample next to the id and begin/end dates that
 * AbstractStorageItem keeps. Constructors pass the id and dates to the parent, then store the
 * caller's map reference through the typed setter. The Object overload serves callers that only
 * see the StorageItem interface.
 */
package com.hg.osgi.fwk.database.storage.items;

import java.security.InvalidParameterException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * StorageItem implementation specialized to store a Map<?,?> value.
 * For further information, see AbstractStorageItem description.
 * 
 */
public class MapStorageItem extends AbstractStorageItem {

	private Map<String, String>	value;
	
	public MapStorageItem() {
		super();
	}
	
	public MapStorageItem(DateTime creationDate, Map<String, String> value) {
		// The single creation date becomes the begin date, and the end date stays null.
		this(creationDate, null, value);
	}
	
	public MapStorageItem(DateTime beginDate, DateTime endDate, Map<String, String> value) {
		super(beginDate, endDate);
		setValue(value);
	}

	public MapStorageItem(Long id, DateTime creationDate, Map<String, String> value) {
		this(id, creationDate, null, value);
	}
	
	public MapStorageItem(Long id, DateTime beginDate, DateTime endDate, Map<String, String> value) {
		super(id, beginDate, endDate);
		setValue(value);
	}
	
	@Override
	public Map<String, String>	 getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Only the raw Map type is checked, so any Map passes whatever its key and value types;
		// null is also accepted.
		if(value != null && !(value instanceof Map))
			throw new InvalidParameterException("The specified value is not Map<?,?>.");
		
		this.value = (Map)value;
	}

	public void setValue(Map<String, String> value) {
		this.value = value;
	}
}
