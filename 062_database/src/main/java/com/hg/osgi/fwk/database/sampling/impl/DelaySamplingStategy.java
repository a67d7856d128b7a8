/*
 * Accepts an item only when its begin date is more than the delay after that of the last accepted
 * item; the first item is always accepted.
 */
package com.hg.osgi.fwk.database.sampling.impl;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;

import java.security.InvalidParameterException;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelaySamplingStategy implements SamplingStrategy {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    private DateTime lastReceivedDate = null;
    private Duration delay;

    /**
     * A single-argument Joda Duration is in milliseconds.
     */
    public DelaySamplingStategy(int delay) {
        this.delay = new Duration(delay);
    }

    @Override
    public boolean isMeasureItemStorable(MeasureItem measureItem) {
        if (measureItem == null) {
            logger.debug("Impossible to apply the strategy has the measureItem is null.");
            throw new InvalidParameterException("Impossible to apply the strategy has the measureItem is null.");
        }
        boolean res = false;
        if (lastReceivedDate == null) {
            res = true;
        } else {
            Duration duration = new Duration(lastReceivedDate, measureItem.getBeginDate());
            // With delay 1000 and the last accepted item at t, an item at t+1000 is refused and
            // one at t+1001 accepted; an earlier date gives a negative duration and is refused.
            if (duration.isLongerThan(delay)) {
                res = true;
            }
        }
        // Refused items leave the reference date unchanged.
        if (res) {
            lastReceivedDate = measureItem.getBeginDate();
        }
        return res;
    }

}
