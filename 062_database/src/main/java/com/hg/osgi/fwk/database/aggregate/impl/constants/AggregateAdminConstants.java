package com.hg.osgi.fwk.database.aggregate.impl.constants;

/**
 * Class of constants for the Aggregator Admin Engine.
 *
 */
public class AggregateAdminConstants {

	/**
	 * Instantiates a new aggregate admin engine constants.
	 */
	private AggregateAdminConstants() {
	}

	/** The aggregate period configuration id. */
	public static final String AGGREGATE_PERIOD_CONFIGURATION = "aggregateperiodconfiguration";

	/** The kind service property */
	public static final String SERVICE_PROP_KIND = "kind";

	/** the aggregatorId service property */
	public static final String SERVICE_PROP_AGGREGATORID = "aggregatorid";

	/** The period aggregator state. */
	public static final String PERIOD_STATE = "periodstate";
}
