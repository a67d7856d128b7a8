/*
 * Accepts every n-th measure item by counting calls and resetting the count each time it reaches
 * the configured number.
 */
package com.hg.osgi.fwk.database.sampling.impl;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;

import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberOfItemsSamplingStrategy implements SamplingStrategy {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    private int numberOfItems;
    /**
     * Count of calls since the last acceptance, kept across calls.
     */
    private int numberOfReceivedItems = 0;

    public NumberOfItemsSamplingStrategy(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    @Override
    public boolean isMeasureItemStorable(MeasureItem measureItem) {
        boolean res = false;
        if (measureItem == null) {
            logger.error("Can't apply the strategy as the input item is null.");
            throw new InvalidParameterException("Can't apply the strategy as the input item is null.");
        }
        // With numberOfItems 3, calls one and two return false, call three returns true and resets
        // the count to 0; a value of 1 or less accepts every item.
        numberOfReceivedItems++;
        if (numberOfReceivedItems >= numberOfItems) {
            numberOfReceivedItems = 0;
            res = true;
        }
        logger.debug("Comparison result: {0}, numberOfReceivedItems={1}, numberOfItems={2}.", res, numberOfReceivedItems, numberOfItems);
        return res;
    }

}
