package com.hg.osgi.fwk.database.storage.items;

import java.security.InvalidParameterException;

import org.joda.time.DateTime;

/**
 * StorageItem implementation specialized to store a numerical
 * value that can be either float or integer.
 * For further information, see AbstractStorageItem description.
 * 
 */
public class NumericStorageItem extends AbstractStorageItem {

	private Double value;
		
	public NumericStorageItem(){
		super();
	}
	
	public NumericStorageItem(DateTime creationDate, Double value) {
		this(creationDate, null, value);
	}
	
	/**
	 * @param beginDate the DateTime associated to the begin of validity of the item.
	 * @param endDate the DateTime associated to the end of validity of the item.
	 * @param value the numerical value representing the StorageItem's value.
	 */
	public NumericStorageItem(DateTime beginDate, DateTime endDate, Double value) {
		super(beginDate, endDate);
		setValue(value);
	}

	public NumericStorageItem(Long id, DateTime creationDate, Double value) {
		this(id, creationDate, null, value);
	}
	
	/**
	 * @param id The StorageItem's id.
	 * @param beginDate the DateTime associated to the begin of validity of the item.
	 * @param endDate the DateTime associated to the end of validity of the item.
	 * @param value the numerical value representing the StorageItem's value.
	 */
	public NumericStorageItem(Long id, DateTime beginDate, DateTime endDate, Double value) {
		super(id, beginDate, endDate);
		setValue(value);
	}
	
	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		// Null is accepted and clears the value instead of raising an error.
		if(value == null)
			this.value = null;
		else {
			// Any Number subclass is accepted, not only Double; for example an Integer 5 or a Long
			// 7 becomes 5.0 or 7.0.
			if(!Number.class.isAssignableFrom(value.getClass()))
				throw new InvalidParameterException("The specified value is not Double.");
			
			// Converted by doubleValue, so a long above 2^53 may lose precision.
			this.value = ((Number)value).doubleValue();
		}
	}

	/**
	 * Stores the Double directly, without the Number conversion done by the Object overload.
	 */
	public void setValue(Double value) {
		this.value = value;
	}
}
