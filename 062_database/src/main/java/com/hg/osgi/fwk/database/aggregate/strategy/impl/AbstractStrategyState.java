package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.google.gson.Gson;
import com.hg.osgi.fwk.database.data.MeasureItem;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of an aggregation strategy.
 *
 */
public abstract class AbstractStrategyState {

	/** The logger. */
	transient Logger logger = LoggerFactory.getLogger(getClass());

	/** The beginDate for the period for the state to be ok. */
	private Long beginDateMs;

	/** The endDate for the period for the state to be ok. */
	private Long endDateMs;

	/** The type of data used by the strategy. */
	protected String itemType;

	/**
	 * Instantiates a new abstract strategy state.
	 *
	 * @param itemType The type of item used by the strategy
	 * @param beginDate The beginning of the period for the state to be ok
	 * @param endDate The ending of the period for the state to be ok
	 */
	public AbstractStrategyState(final Class<? extends MeasureItem> itemType, final DateTime beginDate,
			final DateTime endDate) {
		// The class name and epoch milliseconds are stored instead of Class and DateTime so that
		// Gson can serialize them as plain values. Null arguments throw NullPointerException here.
		this.itemType = itemType.getName();
		beginDateMs = beginDate.getMillis();
		endDateMs = endDate.getMillis();
	}

	/**
	 * Gets the item type.
	 *
	 * @return The item type
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends MeasureItem> getItemType() {

		Class<? extends MeasureItem> itemClass = null;
		try {
			// Class.forName resolves the class with this class's loader. Under OSGi, an item class
			// from another bundle may not be visible. In that case this logs the error and returns
			// null.
			itemClass = (Class<? extends MeasureItem>) Class.forName(itemType);
		} catch (final ClassNotFoundException e) {
			if (this.logger == null) {
				this.logger = LoggerFactory.getLogger(getClass());
			}
			this.logger.error("An error ocurred while trying to get class.forName " + this.itemType, e);
		}
		return itemClass;
	}

	/**
	 * Sets the item type.
	 *
	 * @param itemType
	 *            The new item type
	 */
	public void setItemType(final Class<? extends MeasureItem> itemType) {
		this.itemType = itemType.getName();
	}

	/**
	 * Gets the begin date.
	 *
	 * @return The begin date
	 */
	public DateTime getBeginDate() {
		// This rebuilds the date in the default time zone. isStateOk compares DateTime objects
		// with equals, which also compares the zone and chronology.
		return new DateTime(beginDateMs);
	}

	/**
	 * Sets the begin date.
	 *
	 * @param beginDate
	 *            The new begin date
	 */
	public void setBeginDate(final DateTime beginDate) {
		beginDateMs = beginDate.getMillis();
	}

	/**
	 * Gets the end date.
	 *
	 * @return The end date
	 */
	public DateTime getEndDate() {
		return new DateTime(endDateMs);
	}

	/**
	 * Sets the end date.
	 *
	 * @param endDate
	 *            The new end date
	 */
	public void setEndDate(final DateTime endDate) {
		endDateMs = endDate.getMillis();
	}

	/**
	 * Serialize the object.
	 *
	 * @return The serialized object
	 */
	public String serialize() {
		// The logger is transient, so it is left out of the JSON. Only the dates, item type and
		// subclass fields are written.
		return new Gson().toJson(this);
	}

}
