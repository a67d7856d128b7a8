package com.hg.osgi.fwk.database.storage.items;

import java.security.InvalidParameterException;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * StorageItem implementation specialized to store a Map<Integer, Double> value.
 * For further information, see AbstractStorageItem description.
 * 
 */
public class MultiNumericStorageItem extends AbstractStorageItem {

	private Map<Integer, Double>	value;
	
	public MultiNumericStorageItem(){
		super();
	}
	
	/**
	 * One-date form: the date becomes the begin date and the end date stays null.
	 */
	public MultiNumericStorageItem(DateTime creationDate, Map<Integer, Double> value) {
		this(creationDate, null, value);
	}

	public MultiNumericStorageItem(Long id, DateTime creationDate, Map<Integer, Double> value) {
		this(id, creationDate, null, value);
	}
	
	/**
	 * @param id The StorageItem's id.
	 * @param beginDate the DateTime associated to the begin of validity of the item.
	 * @param endDate the DateTime associated to the end of validity of the item.
	 * @param value the map of numerical values representing the StorageItem's value.
	 */
	public MultiNumericStorageItem(Long id, DateTime beginDate, DateTime endDate, Map<Integer, Double> value) {
		super(id, beginDate, endDate);
		setValue(value);
	}
	
	public MultiNumericStorageItem(DateTime beginDate, DateTime endDate, Map<Integer, Double> value) {
		super(beginDate, endDate);
		setValue(value);
	}

	@Override
	public Map<Integer, Double> getValue() {
		return value;
	}
	
	@Override
	public void setValue(Object value) {
		// Only checks for a Map; keys are not checked to be Integer nor values to be Double, so
		// mismatched entries get through here.
		if(value != null && !(value instanceof Map))
			throw new InvalidParameterException("The specified value is not Map<Integer, Double>.");
		
		// Raw cast stores the caller's map itself; later changes to that map change this item.
		this.value = (Map)value;
	}

	public void setValue(Map<Integer, Double> value) {
		this.value = value;
	}
}
