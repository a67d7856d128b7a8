/*
 * Holds one nullable String sample next to the id and begin/end dates that AbstractStorageItem
 * keeps. Constructors pass the id and dates to the parent. Their String argument binds to the
 * typed setValue overload, so the instanceof check below runs only for Object-typed callers.
 */
package com.hg.osgi.fwk.database.storage.items;

import java.security.InvalidParameterException;

import org.joda.time.DateTime;

/**
 * StorageItem implementation specialized to store string value.
 * For further information, see AbstractStorageItem description.
 * 
 */
public class StringStorageItem extends AbstractStorageItem {

	private String value;
	
	public StringStorageItem() {
		super();
	}
	
	public StringStorageItem(DateTime creationDate, String value) {
		// The single creation date becomes the begin date, and the end date stays null.
		this(creationDate, null, value);
	}
	
	public StringStorageItem(DateTime beginDate, DateTime endDate, String value) {
		super(beginDate, endDate);
		setValue(value);
	}

	public StringStorageItem(Long id, DateTime creationDate, String value) {
		this(id, creationDate, null, value);
	}
	
	public StringStorageItem(Long id, DateTime beginDate, DateTime endDate, String value) {
		super(id, beginDate, endDate);
		setValue(value);
	}
	
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Null is accepted; an Integer 5 throws InvalidParameterException instead of becoming "5".
		if(value != null && !(value instanceof String))
			throw new InvalidParameterException("The specified value is not String.");
		
		this.value = (String)value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
