/*
 * Gson data holder for one aggregator entry in a measure type's JSON configuration.
 * MeasureConfigurationFactory turns each entry into an AggregatorConfiguration, copying these
 * values across.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import com.google.gson.annotations.Expose;

class JsonAggregatorConfiguration {

	@Expose
	private String strategyKind;
	
	@Expose
	private String[] periods;
	
	@Expose
	private long validity;
	
	@Expose
	private int maxCapacity;
	
	@Expose
	private boolean sendingEvents;
	
	@Expose
	private boolean cacheEnable;

	public JsonAggregatorConfiguration() {
	}

	/**
	 * @return the strategyKind
	 */
	public String getStrategyKind() {
		return strategyKind;
	}

	/**
	 * @return the periods
	 */
	public String[] getPeriods() {
		return periods;
	}

	/**
	 * @return the validity
	 */
	public long getValidity() {
		return validity;
	}

	/**
	 * @return the maxCapacity
	 */
	public int getMaxCapacity() {
		return maxCapacity;
	}

	/**
	 * @return the sendingEvents
	 */
	public boolean isSendingEvents() {
		return sendingEvents;
	}

	/**
	 * @return the cacheEnable
	 */
	public boolean isCacheEnable() {
		return cacheEnable;
	}

}
