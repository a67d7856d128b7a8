package com.hg.osgi.fwk.database.storage.items;

import org.joda.time.DateTime;

/**
 * 
 * Abstraction representing a tuple (date, value), whatever 
 * the value's type.
 * 
 */

public interface StorageItem{


	/**
	 * Boxed Long so null can stand for an item not yet given an id.
	 */
	public Long getId();

	public void setId(Long id);

	/**
	 * End date may be null; the one-date constructors of the items leave it null.
	 */
	public DateTime getBeginDate();
	
	public void setBeginDate(DateTime beginDate);

	public DateTime getEndDate();
	
	public void setEndDate(DateTime endDate);

	/**
	 * @return the sample's value
	 */
	public Object getValue();
	
	/**
	 * Set the value of the sample
	 * @param value to set
	 */
	public void setValue(Object value);
	
}
