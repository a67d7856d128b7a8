package com.hg.osgi.fwk.activitylogger;

/** Property name for configuration */
public class ActivityLoggerConstants {
	/**
	 * Holds constants only; never instantiated.
	 */
	private ActivityLoggerConstants() {
	}
 
	/** Depth of history for all related activites */
	public static final String HISTORY_DEPTH_NAME = "historyDepth";
	public static final String HISTORY_DEPTH_LABEL = "history depth";
	public static final String HISTORY_DEPTH_DESCRIPTION = "history depth for one installation or for server logged activities";
	/**
	 * Number of activities kept per installation or for server activities.
	 */
	public static final int HISTORY_DEPTH_DEFAULT_VALUE = 10000;
	
	/** Period to flush activities to database */
	public static final String FLUSH_PERIOD_NAME = "flushPeriod";
	public static final String FLUSH_PERIOD_LABEL = "flush period (second)";
	public static final String FLUSH_PERIOD_DESCRIPTION = "period of flushing new activities into database in second";
	/**
	 * Value is in seconds, so 10 means a flush every ten seconds.
	 */
	public static final int FLUSH_PERIOD_DEFAULT_VALUE = 10;

	/** Period to clean oldest activities from database */
	public static final String CLEAN_PERIOD_NAME = "cleanPeriod";
	public static final String CLEAN_PERIOD_LABEL = "clean period (second)";
	public static final String CLEAN_PERIOD_DESCRIPTION = "period of cleaning oldest activities from database in second";
	/**
	 * Value is in seconds, like the flush period; cleaning removes the oldest activities beyond
	 * the history depth.
	 */
	public static final int CLEAN_PERIOD_DEFAULT_VALUE = 10;
}
