package com.hg.osgi.fwk.database.aggregate.impl;

import com.google.gson.Gson;

import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The extension of the {@link StorageSet} needed by the periode aggregate.
 *
 */
public class PeriodAggregateStorageSetExtension {

	/** The logger. */
	static Logger LOGGER = LoggerFactory
			.getLogger(PeriodAggregateStorageSetExtension.class);
	/** The aggregator id. */
	private Long aggregatorId;
	/** The measure storage set id. */
	private Integer measureStorageSetId;
	/** The aggregation strategy kind. */
	private String aggregationStrategyKind;
	/** The period. */
	private String period;
	/** The target. */
	private String target;
	/** Indicates if cache is activated. */
	private boolean cached;
	/** Indicates if events should be sent. */
	private boolean isSendingEvent;
	/** The maximum size. */
	private Integer maximumSize;
	/** The due time. */
	private Long dueTime;

	/**
	 * Instantiates a new aggregate storage set extension.
	 *
	 * @param aggregatorId
	 *            The aggregator id
	 * @param measureStorageSetId
	 *            The measure storage set id
	 * @param aggregationStrategyKind
	 *            The aggregation strategy kind
	 * @param period
	 *            The period
	 * @param target
	 *            The target
	 * @param cached
	 *            Indicates if cache is activated
	 * @param isSendingEvent
	 *            Indicates if an event should be sent
	 * @param maximumSize
	 *            The maximum size
	 * @param dueTime
	 *            The due time
	 */
	public PeriodAggregateStorageSetExtension(final Long aggregatorId,
			final Integer measureStorageSetId,
			final String aggregationStrategyKind, final String period,
			final String target, final boolean cached,
			final boolean isSendingEvent, final Integer maximumSize,
			final Long dueTime) {
		// The wrapper types are stored as given and may be null. Gson omits null fields when
		// serializing, and they come back as null.
		this.aggregatorId = aggregatorId;
		this.measureStorageSetId = measureStorageSetId;
		this.aggregationStrategyKind = aggregationStrategyKind;
		this.period = period;
		this.target = target;
		this.cached = cached;
		this.isSendingEvent = isSendingEvent;
		this.maximumSize = maximumSize;
		this.dueTime = dueTime;
	}

	/**
	 * Gets the aggregator id.
	 *
	 * @return The aggregator id
	 */
	public Long getAggregatorId() {
		return aggregatorId;
	}

	/**
	 * Sets the aggregator id.
	 *
	 * @param aggregatorId
	 *            The aggregator id
	 */
	public void setAggregatorId(final Long aggregatorId) {
		this.aggregatorId = aggregatorId;
	}

	/**
	 * Gets the measure storage id.
	 *
	 * @return The measure storage id
	 */
	public Integer getMeasureStorageId() {
		return measureStorageSetId;
	}

	/**
	 * Sets the measure storage id.
	 *
	 * @param measureStorageSetId
	 *            The measure storage id
	 */
	public void setMeasureStorageId(final Integer measureStorageSetId) {
		this.measureStorageSetId = measureStorageSetId;
	}

	/**
	 * Gets the aggregation strategy kind.
	 *
	 * @return The aggregation strategy kind
	 */
	public String getAggregationStrategyKind() {
		return aggregationStrategyKind;
	}

	/**
	 * Sets the aggregation strategy kind.
	 *
	 * @param aggregationStrategyKind
	 *            The aggregation strategy kind
	 */
	public void setAggregationStrategyKind(
			final String aggregationStrategyKind) {
		this.aggregationStrategyKind = aggregationStrategyKind;
	}

	/**
	 * Gets the period.
	 *
	 * @return The period
	 */
	public String getPeriod() {
		return period;
	}

	/**
	 * Sets the period.
	 *
	 * @param period
	 *            The period
	 */
	public void setPeriod(final String period) {
		this.period = period;
	}

	/**
	 * Gets the target.
	 *
	 * @return The target
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Sets the target.
	 *
	 * @param target
	 *            The target
	 */
	public void setTarget(final String target) {
		this.target = target;
	}

	/**
	 * Indicates if it s a cached aggregate.
	 *
	 * @return true if the cache is activated, false otherwise
	 */
	public boolean isCached() {
		return cached;
	}

	/**
	 * Sets if the aggregate is cached.
	 *
	 * @param cached
	 *            the new cached
	 */
	public void setCached(final boolean cached) {
		this.cached = cached;
	}

	/**
	 * Checks if is sending event.
	 *
	 * @return true, if is sending event
	 */
	public boolean isSendingEvent() {
		return isSendingEvent;
	}

	/**
	 * Sets the sending event.
	 *
	 * @param isSendingEvent
	 *            the new sending event
	 */
	public void setSendingEvent(final boolean isSendingEvent) {
		this.isSendingEvent = isSendingEvent;
	}

	/**
	 * Gets the maximum size.
	 *
	 * @return The maximum size
	 */
	public Integer getMaximumSize() {
		return maximumSize;
	}

	/**
	 * Sets the maximum size.
	 *
	 * @param maximumSize
	 *            the new maximum size
	 */
	public void setMaximumSize(final Integer maximumSize) {
		this.maximumSize = maximumSize;
	}

	/**
	 * Gets the due time.
	 *
	 * @return the due time
	 */
	public Long getDueTime() {
		return dueTime;
	}

	/**
	 * Sets the due time.
	 *
	 * @param dueTime
	 *            the new due time
	 */
	public void setDueTime(final Long dueTime) {
		this.dueTime = dueTime;
	}

	/**
	 * Serialize the object.
	 *
	 * @return The serialized object
	 */
	public String serialize() {
		// Gson writes every non-transient instance field. The static LOGGER is excluded, so the
		// JSON holds only the nine settings. Renaming a field changes the JSON key and breaks
		// reading previously stored strings.
		return new Gson().toJson(this);
	}

	/**
	 * Deserialize the object.
	 *
	 * @param json
	 *            the json object
	 * @return The deserialized object
	 */
	public static PeriodAggregateStorageSetExtension deserialize(
			final String json) {
		// An empty string is rejected here. A JSON text missing some keys still deserializes,
		// leaving those wrapper fields null and the booleans false.
		if (json == null || json.isEmpty()) {
			LOGGER.error("Can not deserialize a null or empty string.");
			throw new InvalidParameterException(
					"Can not deserialize a null or empty string.");
		}
		// Gson builds the instance without calling the constructor, so no field defaults or
		// validation from the constructor apply.
		return new Gson().fromJson(json,
				PeriodAggregateStorageSetExtension.class);
	}

}
