package com.hg.osgi.fwk.database.storage.items;

import org.joda.time.DateTime;

/**
 * Base of the storage items: a sample with an id (null until stored), the begin date of its
 * validity and an optional end date. Subclasses hold the value.
 */
public abstract class AbstractStorageItem implements StorageItem {

	private Long id;
	private DateTime beginDate;
	private DateTime endDate;

	/**
	 * Leaves id and both dates null, for code that fills the item through the setters.
	 */
	public AbstractStorageItem() {
	}

	public AbstractStorageItem(DateTime beginDate, DateTime endDate) {
		// A new sample has no id; it stays null until setId is called.
		this(null, beginDate, endDate);
	}

	public AbstractStorageItem(Long id, DateTime beginDate, DateTime endDate) {
		this.id = id;
		this.beginDate = beginDate;
		this.endDate = endDate;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public DateTime getBeginDate() {
		return beginDate;
	}

	@Override
	public void setBeginDate(DateTime beginDate) {
		this.beginDate = beginDate;
	}

	@Override
	public DateTime getEndDate() {
		return endDate;
	}

	@Override
	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}
}
