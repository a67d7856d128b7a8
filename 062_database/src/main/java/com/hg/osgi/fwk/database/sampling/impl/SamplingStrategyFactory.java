/*
 * Builds the sampling strategy for a measure from its configuration. The kind name of each
 * sampling entry is parsed into a StrategyKind and turned into a delay, every-n-items or not-equal
 * strategy. Several entries are wrapped in a combined strategy whose AND or OR mode is parsed from
 * the combination name. Parse failures are logged and yield null rather than an exception.
 */
package com.hg.osgi.fwk.database.sampling.impl;

import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.database.sampling.SamplingConfiguration;
import com.hg.osgi.fwk.database.sampling.SamplingStrategy;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamplingStrategyFactory {
    static Logger LOGGER = LoggerFactory.getLogger(SamplingStrategyFactory.class);

    /**
     * Only static methods are offered, so the constructor is private.
     */
    private SamplingStrategyFactory() {

    }

    public static SamplingStrategy create(MeasureConfiguration measureConfiguration) {
        if (measureConfiguration == null) {
            LOGGER.error("Impossible to create a sampling strategy based on a null configuration.");
            throw new InvalidParameterException("Impossible to create a sampling strategy based on a null configuration.");
        }
        SamplingStrategy strategy = null;
        // A missing or empty sampling list, or several entries without a combination name, leaves
        // the result null.
        if (measureConfiguration.getSamplingConfiguration() != null && !measureConfiguration.getSamplingConfiguration().isEmpty()) {
            if (measureConfiguration.getSamplingConfiguration().size() == 1) {
                strategy = create(measureConfiguration.getSamplingConfiguration().get(0)); // avoid to have a combinedStrategy with only one strategy
            } else if (measureConfiguration.getSamplingCombination() != null) {
                CombinationStrategy combStrat = null;
                try {
                    combStrat = CombinationStrategy.valueOf(measureConfiguration.getSamplingCombination());
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Failed to parse the CombinationStategy.", e);
                    // An unknown combination name aborts the whole build with null, even when
                    // every entry is valid.
                    return null;
                }
                // Entries that fail to parse are dropped; if all are dropped the combined strategy
                // has an empty list and refuses every item.
                strategy = new CombinatedSamplingStrategy(combStrat, create(measureConfiguration.getSamplingConfiguration()));
            }
        }
        return strategy;
    }

    private static SamplingStrategy create(SamplingConfiguration samplingConfiguration) {
        SamplingStrategy strategy = null;
        StrategyKind strategyKind = null;
        try {
            // valueOf matches the exact constant name, so a lower-case or padded name such as
            // "delay" is not recognised.
            strategyKind = StrategyKind.valueOf(samplingConfiguration.getSamplingStrategy());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Failed to parse the StrategyKind.", e);
            return null;
        }
        switch (strategyKind) {
            case DELAY:
                strategy = new DelaySamplingStategy(samplingConfiguration.getDelayBetweenTwoSamples());
                break;
            case EVERYNITEMS:
                strategy = new NumberOfItemsSamplingStrategy(samplingConfiguration.getNumberOfItems());
                break;
            case NOTEQUALS:
                strategy = new NotEqualSamplingStategy();
                break;
            default:
                LOGGER.debug("No strategy corresponding to this kind.");
                break;
        }
        return strategy;
    }

    private static List<SamplingStrategy> create(List<SamplingConfiguration> samplingConfigurations) {
        // Entries that yield null are skipped, so the list can be shorter than the configuration
        // list while keeping configuration order.
        List<SamplingStrategy> strategies = new ArrayList<SamplingStrategy>(samplingConfigurations.size());
        for (SamplingConfiguration cfg : samplingConfigurations) {
            SamplingStrategy str = create(cfg);
            if (str != null) {
                strategies.add(str);
            }
        }
        return strategies;
    }
}
