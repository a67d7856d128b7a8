package com.hg.osgi.fwk.database.aggregate.strategy.impl;

import com.hg.osgi.fwk.database.aggregate.strategy.AggregationStrategy;

import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory for the aggregation strategies.
 */
public class AggregationStrategyFactory {

	/** The logger. */
	static Logger LOGGER = LoggerFactory
			.getLogger(AggregationStrategyFactory.class);

	/**
	 * Instantiates a new aggregation strategy factory.
	 */
	private AggregationStrategyFactory() {
	}

	/**
	 * Creates the aggregation strategy corresponding to the given kind.
	 *
	 * @param strategyKind The kind of strategy kind
	 * @return The created strategy
	 */
	public static AggregationStrategy create(final AggregationStrategyKind strategyKind) {
		// A null kind throws. A kind with no case below returns null instead.
		if (strategyKind==null){
			LOGGER.error("Impossible to create the aggregation strategy as the strategu kind is null.");
			throw new InvalidParameterException(
					"Impossible to create the aggregation strategy as the configuration is null.");
		}
		AggregationStrategy strategy = null;
		switch (strategyKind) {
		case AVERAGE:
			strategy = new AverageAggregationStrategy();
			break;
		case MINMAX:
			strategy = new MinMaxAggregationStrategy();
			break;
		case SUBTRACT:
			strategy = new SubtractAggregationStrategy();
			break;
		// This branch is reached only by a new enum constant that has no case here.
		default:
			LOGGER.error("No strategy corresponds to the kind.");
			break;
		}
		return strategy;
	}

}
