/*
 * Accepts a measure item only when its value differs from the value of the item seen on the
 * previous call, comparing map-valued items entry by entry and other items with equals. The first
 * item is always accepted, and the reference item is replaced on every call, stored or not, so a
 * value is compared only with its immediate predecessor.
 */
package com.hg.osgi.fwk.database.sampling.impl;

import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.MapMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;

import java.security.InvalidParameterException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotEqualSamplingStategy implements SamplingStrategy {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    private MeasureItem lastReceivedItem;

    @Override
    public boolean isMeasureItemStorable(MeasureItem measureItem) {
        if (measureItem == null) {
            logger.error("Impossible to compare items as the input is null.");
            throw new InvalidParameterException("Impossible to compare items as the input is null.");
        }
        boolean res = true;
        if (lastReceivedItem == null) {
            res = true;
        } else if (measureItem instanceof IndexMeasureItem) {
            res = !areMapMeasureItemsEqual(((IndexMeasureItem) lastReceivedItem).getValue(), ((IndexMeasureItem) measureItem).getValue());
        } else if (measureItem instanceof MapMeasureItem) {
            res = !areMapMeasureItemsEqual(((MapMeasureItem) lastReceivedItem).getValue(), ((MapMeasureItem) measureItem).getValue());
        } else {
            res = !lastReceivedItem.getValue().equals(measureItem.getValue());
        }
        logger.debug("Comparison result: {0}, item A:{1}, item B:{2}.", res, lastReceivedItem, measureItem);
        lastReceivedItem = measureItem;
        return res;
    }

    /**
     * Maps are equal when their sizes match and every key of mapA is in mapB with an equal value;
     * for example {a=1,b=2} against {a=1,b=3} fails on b and gives false.
     */
    private boolean areMapMeasureItemsEqual(Map<?, ?> mapA, Map<?, ?> mapB) {
        boolean res = true;
        if (mapA.size() == mapB.size()) {
            for (Map.Entry<?, ?> entry : mapA.entrySet()) {
                if (!(mapB.containsKey(entry.getKey()) && entry.getValue().equals(mapB.get(entry.getKey())))) {
                    res = false;
                    break;
                }
            }
        } else {
            res = false;
        }
        return res;
    }

}
