package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.aggregate.exception.InvalidTypeAggregateException;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The average implementation for the aggregation strategy.
 *
 */
public class AverageAggregationStrategy extends AbstractAggregationStrategy {

	/** The logger. */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The number of samples. */
	private int nbOfItems;

	/** The current sum of aggregated measures. */
	private double currentSum;

	@Override
	public void update(final List<MeasureItem> measureItems) throws AggregateException {
		super.update(measureItems);

		// This is a reference comparison on the cached type, so subclasses of the two item classes
		// are rejected.
		if (itemType != DoubleMeasureItem.class && itemType != IntegerMeasureItem.class) {
			logger.error("The AverageStrategy can only be applied to DoubleMeasureItems or IntegerMeasureItem.");
			throw new InvalidTypeAggregateException(
					"The AverageStrategy can only be applied to DoubleMeasureItems or IntegerMeasureItem.");
		}
		computeSum(measureItems);
	}

	/**
	 * Computes the sum of the measured items.
	 *
	 * @param measureItems The measure items
	 */
	private void computeSum(final List<MeasureItem> measureItems) {
		for (final MeasureItem measureItem : measureItems) {
			// The sum and count accumulate across update calls until reset. For example, batches
			// {2, 4} and {6} give a sum of 12, a count of 3 and an average of 4.
			currentSum += ((Number) measureItem.getValue()).doubleValue();
			nbOfItems++;
		}
	}

	@Override
	public List<MeasureItem> getAggregation() throws AggregateException {
		if (nbOfItems != 0) {
			// Integer items also produce a Double value here. For example, a sum of 7 over 2 items
			// gives 3.5.
			return Arrays.asList(newMeasureItem(beginDate, endDate, (currentSum / ((double)nbOfItems))));
		} else {
			// With no items, the result is an empty list rather than a division by zero.
			return new ArrayList<>();
		}
	}

	@Override
	public void reset(final DateTime beginDate, final DateTime endDate) {
		super.reset(beginDate, endDate);
		// Clearing the accumulators here prevents one period's values from carrying over into the
		// next.
		currentSum = 0;
		nbOfItems = 0;
	}

	/**
	 * Gets the number of items added in the average.
	 *
	 * @return The number of items aggregated
	 */
	public int getNbOfItems() {
		return nbOfItems;
	}

	/**
	 * Gets the sum of items aggregated by the strategy.
	 *
	 * @return The current sum
	 */
	public double getCurrentSum() {
		return currentSum;
	}

	@Override
	public String saveState() {
		String state = null;
		if (canSaveState()) {
			state = new AverageState(itemType, beginDate, endDate, currentSum, nbOfItems).serialize();
		}
		return state;
	}

	@Override
	public void loadState(final String state) {
		super.loadState(state);
		// The state is restored only for the same period. A state saved for a different period is
		// silently ignored.
		final AverageState avrState = AverageState.deserialize(state);
		if (isStateOk(avrState)) {
			currentSum = avrState.getSum();
			nbOfItems = avrState.getNbOfItems();
			// This may become null if the stored class cannot be loaded.
			itemType = avrState.getItemType();
		}
	}

}
