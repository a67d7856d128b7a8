package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.google.gson.Gson;
import com.hg.osgi.fwk.database.data.MeasureItem;

import org.joda.time.DateTime;

/**
 * The state for {@link AverageAggregationStrategy}.
 *
 */
public class AverageState extends AbstractStrategyState {

	/** The current sum. */
	private double sum;

	/** The current number of items aggregated. */
	private int nbOfItems;

	/**
	 * Instantiates a new average state.
	 *
	 * @param itemType The type of items aggregated by the state
	 * @param beginDate The beginning date for which the state can be used
	 * @param endDate The end date for which the state can be used
	 * @param sum The sum corresponding to the data aggregated
	 * @param nbOfItems The number of items aggregated
	 */
	public AverageState(final Class<? extends MeasureItem> itemType, final DateTime beginDate,
			final DateTime endDate, final double sum, final int nbOfItems) {
		// sum and nbOfItems are serialized by Gson together with the inherited dates and item
		// type.
		super(itemType, beginDate, endDate);
		this.sum = sum;
		this.nbOfItems = nbOfItems;
	}

	/**
	 * Gets the sum.
	 *
	 * @return The sum of all the items aggregated in the state
	 */
	public double getSum() {
		return sum;
	}

	/**
	 * Sets the sum.
	 *
	 * @param sum
	 *            The new sum
	 */
	public void setSum(final double sum) {
		this.sum = sum;
	}

	/**
	 * Gets the nb of items.
	 *
	 * @return The number of items aggregated in the state
	 */
	public int getNbOfItems() {
		return nbOfItems;
	}

	/**
	 * Sets the nb of items.
	 *
	 * @param nbOfItems
	 *            The new nb of items
	 */
	public void setNbOfItems(final int nbOfItems) {
		this.nbOfItems = nbOfItems;
	}

	/**
	 * Deserialize a saved state.
	 *
	 * @param json the json
	 * @return The deserialized state
	 */
	public static AverageState deserialize(final String json) {
		// Gson bypasses the constructor and fills the private inherited fields directly. The
		// transient logger is left null on the returned object.
		return new Gson().fromJson(json, AverageState.class);
	}
}
