package com.hg.osgi.fwk.database.aggregate.strategy.impl;

/**
 * The kind of aggregate.
 */
public enum AggregationStrategyKind {

	/** aggregate by calculation of an average. */
	AVERAGE, 
	
	/** aggregate by putting the min and the max. */
	MINMAX,
	
	/** aggregate by calculations the difference between the max and the min. */
	SUBTRACT;
	
}
