/*
 * Holds the date a single result item stands for, exposed as a Joda DateTime or as its ISO string.
 * Subclasses add the stored value and implement updateItemResult.
 */
package com.welvera.domovea.statistics.result.item.impl;

import com.welvera.domovea.statistics.result.item.ItemDataResult;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractItemDataResult implements ItemDataResult {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	private DateTime date;
	
	public AbstractItemDataResult(DateTime date) {
		this.date = date;
	}
	
	public String getDate() {
		return date.toString();
	}
	
	public DateTime getDateAsObject() {
		return date;
	}

}
