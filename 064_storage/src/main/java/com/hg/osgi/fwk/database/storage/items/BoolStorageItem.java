/*
 * Holds one nullable Boolean sample next to the id and begin/end dates that AbstractStorageItem
 * keeps. Constructors pass the id and dates to the parent. Java picks the typed setValue(Boolean)
 * for them, so they skip the runtime check that guards the Object overload.
 */
package com.hg.osgi.fwk.database.storage.items;

import java.security.InvalidParameterException;

import org.joda.time.DateTime;

/**
 * StorageItem implementation specialized to store boolean value.
 * For further information, see AbstractStorageItem description.
 * 
 */
public class BoolStorageItem extends AbstractStorageItem {

	private Boolean value;
	
	public BoolStorageItem() {
		super();
	}
	
	public BoolStorageItem(DateTime creationDate, Boolean value) {
		// The single creation date becomes the begin date, and the end date stays null.
		this(creationDate, null, value);
	}
	
	public BoolStorageItem(DateTime beginDate, DateTime endDate, Boolean value) {
		super(beginDate, endDate);
		setValue(value);
	}

	public BoolStorageItem(Long id, DateTime creationDate, Boolean value) {
		this(id, creationDate, null, value);
	}
	
	public BoolStorageItem(Long id, DateTime beginDate, DateTime endDate, Boolean value) {
		super(id, beginDate, endDate);
		setValue(value);
	}
	
	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Null passes, so the value can be cleared; a String such as "true" throws rather than
		// converting.
		if(value != null && !(value instanceof Boolean))
			throw new InvalidParameterException("The specified value is not Boolean.");
		
		this.value = (Boolean)value;
	}

	public void setValue(Boolean value) {
		this.value = value;
	}
}
