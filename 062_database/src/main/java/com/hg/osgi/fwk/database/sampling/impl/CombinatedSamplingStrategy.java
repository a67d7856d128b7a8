/*
 * Merges the answers of several sampling strategies into one, asking them in list order and
 * stopping once the result is settled: at the first refusal under AND, at the first acceptance
 * under OR.
 */
package com.hg.osgi.fwk.database.sampling.impl;

import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;

import java.security.InvalidParameterException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sampling strategy based on the combination of multiple strategies.
 *
 */
public class CombinatedSamplingStrategy implements SamplingStrategy {
    Logger logger = LoggerFactory.getLogger(this.getClass());
    private CombinationStrategy combinationStrategy;
    private List<SamplingStrategy> strategies;

    public CombinatedSamplingStrategy(CombinationStrategy combinationStrategy, List<SamplingStrategy> strategies) {
        this.combinationStrategy = combinationStrategy;
        this.strategies = strategies;
    }

    @Override
    public boolean isMeasureItemStorable(MeasureItem measureItem) {
        if (measureItem == null) {
            logger.error("Impossible to apply the combined strategy as the measure item is null.");
            throw new InvalidParameterException("Impossible to apply the combined strategy as the measure item is null.");
        }
        // An empty list leaves res false, so every item is refused.
        boolean res = false;
        for (SamplingStrategy strategy : strategies) {
            res = strategy.isMeasureItemStorable(measureItem);
            // The result is that of the last strategy asked; strategies after the break are not
            // called, so stateful ones do not see that item.
            if ((combinationStrategy == CombinationStrategy.AND && !res)
                    || combinationStrategy == CombinationStrategy.OR && res) {
                break;
            }
        }
        return res;
    }

}
