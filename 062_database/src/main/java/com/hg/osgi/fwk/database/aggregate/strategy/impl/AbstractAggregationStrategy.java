package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.security.InvalidParameterException;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract implementation of the Aggregation strategy.
 *
 */
public abstract class AbstractAggregationStrategy implements
AggregationStrategy {

	/** The logger. */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The begin date of the period. */
	protected DateTime beginDate = null;

	/** The end date of the period. */
	protected DateTime endDate = null;

	/** The item type. */
	protected Class<? extends MeasureItem> itemType;

	/**
	 * Creates a new measure item from a value.
	 *
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * @param value
	 *            the result value
	 *
	 * @return The new instance
	 * @throws AggregateException
	 *             the aggregate exception
	 */
	protected MeasureItem newMeasureItem(final DateTime beginDate, final DateTime endDate, final Object value)
			throws AggregateException {
		// When itemType is still null this returns null without error, so callers may get null
		// items in the result.
		MeasureItem res = null;
		if (itemType != null) {
			try {
				// newInstance requires a public no-argument constructor on the item class.
				// Instantiation failures are wrapped in AggregateException.
				res = itemType.newInstance();
				res.setBeginDate(beginDate);
				res.setEndDate(endDate);
				res.setValue(value);
				logger.debug("New average sample: {0}.", res);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| SecurityException e) {
				logger.error("An error occured while trying to create new instance of measure Item.", e);
				throw new AggregateException(
						"An error occured while trying to create new instance of measure Item.", e);
			}
		}
		return res;
	}

	@Override
	public void update(final List<MeasureItem> measureItems) throws AggregateException {
		// Null or empty input throws, which also guarantees that findItemType can read element 0.
		if (measureItems == null || measureItems.isEmpty()) {
			logger.error("Impossible to compute the aggregation on a set of measure that is null or empty.");
			throw new InvalidParameterException(
					"Impossible to compute the aggregation on a set of measure that is null or empty.");
		}
		findItemType(measureItems);
	}

	/**
	 * Gets the begin date.
	 *
	 * @return The begin date
	 */
	public DateTime getBeginDate() {
		return beginDate;
	}

	/**
	 * Sets the begin date.
	 *
	 * @param beginDate
	 *            The new begin date
	 */
	public void setBeginDate(final DateTime beginDate) {
		this.beginDate = beginDate;
	}

	/**
	 * Gets the end date.
	 *
	 * @return The end date
	 */
	public DateTime getEndDate() {
		return endDate;
	}

	/**
	 * Sets the end date.
	 *
	 * @param endDate
	 *            The new end date
	 */
	public void setEndDate(final DateTime endDate) {
		this.endDate = endDate;
	}

	/**
	 * Gets the item type.
	 *
	 * @return The item type
	 */
	public Class<? extends MeasureItem> getItemType() {
		return itemType;
	}

	/**
	 * Sets the item type.
	 *
	 * @param itemType
	 *            The new item type
	 */
	public void setItemType(final Class<? extends MeasureItem> itemType) {
		this.itemType = itemType;
	}

	/**
	 * Find the type of the item in the list of item.
	 *
	 * @param measureItems the list of measure to check the type
	 */
	@SuppressWarnings("unchecked")
	public void findItemType(final List<MeasureItem> measureItems) {
		if (itemType == null) {
			// The item type is fixed by the first element of the first non-empty batch. Later
			// batches are not compared against it, and subclasses check only this cached type or
			// element 0.
			itemType = (Class<? extends MeasureItem>) measureItems.get(0).getClass();
		}
	}

	@Override
	public void reset(final DateTime beginDate, final DateTime endDate) {
		// Subclasses override reset to clear their accumulators and must call this first so the
		// new period dates are set.
		this.beginDate = beginDate;
		this.endDate = endDate;
	}

	/**
	 * Saves the state of the strategy.
	 *
	 * @return The serialized state, or null if it can not be saved
	 */
	public abstract String saveState();

	/**
	 * Indicates if the state the strategy can be saved.
	 *
	 * @return true, if successful
	 */
	public boolean canSaveState() {
		// All three values are required because the state constructor dereferences the item type
		// and both dates.
		return itemType != null && beginDate != null && endDate != null;
	}

	/**
	 * Loads a saved state.
	 *
	 * @param state
	 *            The serialized state
	 */
	public void loadState(final String state) {
		// This only validates. Subclasses deserialize the state after calling it.
		if (state == null || state.isEmpty()) {
			logger.error("Impossible to load a null or empty state.");
			throw new InvalidParameterException("Impossible to load a null or empty state.");
		}

	}

	/**
	 * Check if the state is for the current period.
	 *
	 * @param state
	 *            The state to check
	 *
	 * @return true, if the date of the state is ok
	 */
	public boolean isStateOk(final AbstractStrategyState state) {
		// A saved state is accepted only if its period matches exactly, to the millisecond, the
		// dates already set on this strategy. reset must therefore run before loadState.
		return state != null && state.getBeginDate().equals(beginDate) && state.getEndDate().equals(endDate);
	}

}
