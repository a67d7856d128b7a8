/*
 * Holds an aggregator's settings as a mutable bean, built either empty or with all eleven values
 * at once. The update mode and the in-memory flag have getters but no setters, so only the full
 * constructor can give them.
 */
package com.hg.osgi.fwk.database.aggregate;

import java.util.List;

/**
 * Configuration of an aggregator: the measure it aggregates (by storage set id, or 0 to find it
 * by target), the aggregation strategy kind (AVERAGE, MINMAX or SUBTRACT), the periods, and the
 * storage options of the aggregated items.
 */
public class AggregatorConfiguration {

	/**
	 * Null until set; the admin gives the configuration the new aggregator id when it creates the
	 * aggregator.
	 */
	private Long id;
	private Integer measureStorageSetId;
	private String target;
	private String updateMode;
	private String kind;
	private boolean inMemory;
	private boolean sendingEvents;
	private boolean cached;
	private Integer maximumSize;
	private Long dueTime;
	private List<PeriodConfiguration> periodConfigurations;

	/**
	 * Leaves every object field null and the three flags false, so an empty configuration always
	 * reports a null update mode and in-memory as false.
	 */
	public AggregatorConfiguration() {
	}

	public AggregatorConfiguration(Long id, Integer measureStorageSetId, String target, String updateMode,
			String kind, boolean inMemory, boolean sendingEvents, boolean cached, Integer maximumSize, Long dueTime,
			List<PeriodConfiguration> periodConfigurations) {
		this.id = id;
		this.measureStorageSetId = measureStorageSetId;
		this.target = target;
		this.updateMode = updateMode;
		this.kind = kind;
		this.inMemory = inMemory;
		this.sendingEvents = sendingEvents;
		this.cached = cached;
		this.maximumSize = maximumSize;
		this.dueTime = dueTime;
		// Keeps the caller's list itself, so later changes to that list show through
		// getPeriodConfigurations.
		this.periodConfigurations = periodConfigurations;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getMeasureStorageSetId() {
		return measureStorageSetId;
	}

	public void setMeasureStorageSetId(Integer measureStorageSetId) {
		this.measureStorageSetId = measureStorageSetId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getUpdateMode() {
		return updateMode;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public boolean isInMemory() {
		return inMemory;
	}

	public boolean isSendingEvents() {
		return sendingEvents;
	}

	public void setSendingEvents(boolean sendingEvents) {
		this.sendingEvents = sendingEvents;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public Integer getMaximumSize() {
		return maximumSize;
	}

	public void setMaximumSize(Integer maximumSize) {
		this.maximumSize = maximumSize;
	}

	/**
	 * @return the validity of the aggregated items in ms
	 */
	public Long getDueTimeAsLong() {
		// Returns the stored Long as it is, so it is null when no due time was set; a caller that
		// unboxes it then gets a NullPointerException.
		return dueTime;
	}

	public void setDueTime(Long dueTime) {
		this.dueTime = dueTime;
	}

	public List<PeriodConfiguration> getPeriodConfigurations() {
		return periodConfigurations;
	}
}
