package com.hg.osgi.fwk.database.sampling;

import com.hg.osgi.fwk.database.data.MeasureItem;

/**
 * Decides which of the items added to a measure are stored.
 */
public interface SamplingStrategy {

	/**
	 * @return true if the item is to be stored
	 */
	boolean isMeasureItemStorable(MeasureItem measureItem);
}
