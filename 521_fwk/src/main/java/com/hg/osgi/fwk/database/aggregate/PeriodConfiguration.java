package com.hg.osgi.fwk.database.aggregate;

/**
 * One period an aggregator aggregates over (a period by name: HOUR, DAY, WEEK, MONTH or YEAR),
 * with the storage set of its aggregated items.
 */
public class PeriodConfiguration {

	private String period;
	/**
	 * Boxed, so it may be null; each period has its own storage set.
	 */
	private Integer storageSetId;

	/**
	 * No setters, so both values are fixed at construction.
	 */
	public PeriodConfiguration(String period, Integer storageSetId) {
		this.period = period;
		this.storageSetId = storageSetId;
	}

	public String getPeriod() {
		return period;
	}

	public Integer getStorageSetId() {
		return storageSetId;
	}
}
