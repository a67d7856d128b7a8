package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.exception.InvalidTypeAggregateException;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The min max implementation for the aggregation strategy.
 *
 */
public class MinMaxAggregationStrategy extends AbstractAggregationStrategy {

	/** The logger. */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The current min value. */
	private double currentMin = Double.NaN;

	/** The current max value. */
	private double currentMax = Double.NaN;

	/**
	 * Instantiates a new min max aggregation strategy.
	 */
	public MinMaxAggregationStrategy() {

	}

	/**
	 * Instantiates a new min max aggregation strategy.
	 *
	 * @param minValue
	 *            The current min value
	 * @param maxValue
	 *            The current max value
	 */
	public MinMaxAggregationStrategy(final MeasureItem minValue, final MeasureItem maxValue) {
		// Seeds the accumulators from existing items. The period dates are taken from the minimum
		// item only.
		currentMin = ((Number) minValue.getValue()).doubleValue();
		currentMax = ((Number) maxValue.getValue()).doubleValue();
		beginDate = minValue.getBeginDate();
		endDate = minValue.getEndDate();
	}

	@Override
	public void update(final List<MeasureItem> measureItems) throws AggregateException {
		super.update(measureItems);

		// Unlike the average strategy, this checks the first element with instanceof, so
		// subclasses of the item types are accepted.
		if (measureItems.get(0) instanceof DoubleMeasureItem || measureItems.get(0) instanceof IntegerMeasureItem) {
			getMinMax(measureItems);
		} else {
			logger.error("The MinMaxStrategy can only be applied to DoubleMeasureItems or IntegerMeasureItem.");
			throw new InvalidTypeAggregateException(
					"The MinMaxStrategy can only be applied to DoubleMeasureItems or IntegerMeasureItem.");
		}

	}

	/**
	 * Gets the min max.
	 *
	 * @param measureItems
	 *            The measure items from which the min max should be retrieved
	 * @throws AggregateException
	 *             the aggregate exception
	 */
	private void getMinMax(final List<MeasureItem> measureItems) throws AggregateException {
		for (final MeasureItem measureItem : measureItems) {
			// NaN serves as an "empty" marker. Because any comparison with NaN is false, the isNaN
			// test lets the first value seed both bounds. For example, batch {5, 2, 9} gives a
			// minimum of 2 and a maximum of 9.
			Double val = ((Number) measureItem.getValue()).doubleValue();
			if (Double.isNaN(currentMin) || val < currentMin) {
				currentMin = val;
			}
			if (Double.isNaN(currentMax) || val > currentMax) {
				currentMax = val;
			}
		}
		logger.debug("Min value:{0}, max value:{1}.", currentMin, currentMax);
	}

	@Override
	public List<MeasureItem> getAggregation() throws AggregateException {
		final List<MeasureItem> res = new ArrayList<>();
		// The result is always two items, minimum first. Before any update both values are NaN.
		res.add(newMeasureItem(beginDate, endDate, currentMin));
		res.add(newMeasureItem(beginDate, endDate, currentMax));
		return res;
	}

	@Override
	public void reset(final DateTime beginDate, final DateTime endDate) {
		super.reset(beginDate, endDate);
		// Resetting to NaN restores the "no value yet" marker that getMinMax relies on.
		currentMax = Double.NaN;
		currentMin = Double.NaN;
	}

	/**
	 * Gets the min value.
	 *
	 * @return The min value
	 */
	public double getCurrentMin() {
		return currentMin;
	}

	/**
	 * Gets the max value.
	 *
	 * @return The max value
	 */
	public double getCurrentMax() {
		return currentMax;
	}

	@Override
	public String saveState() {
		String state = null;
		if (canSaveState()) {
			// The constructor takes the maximum before the minimum. The order of these arguments
			// must match its signature.
			state = new MinMaxState(itemType, beginDate, endDate, currentMax, currentMin).serialize();
		}
		return state;
	}

	@Override
	public void loadState(final String state) {
		super.loadState(state);
		final MinMaxState mMState = MinMaxState.deserialize(state);
		// A state from another period is ignored and leaves the current values unchanged.
		if (isStateOk(mMState)) {
			currentMin = mMState.getMin();
			currentMax = mMState.getMax();
			itemType = mMState.getItemType();
		}
	}

}
