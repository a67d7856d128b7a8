/*
 * Gson data holder for a measure type's default configuration file. MeasureConfigurationFactory
 * reads it to build a MeasureConfiguration and its aggregator configurations. Keys absent from the
 * JSON leave the fields at their Java defaults: zero, false or null.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import com.google.gson.annotations.Expose;
import com.hg.osgi.fwk.database.sampling.SamplingConfiguration;

import java.util.ArrayList;
import java.util.List;

class JsonMeasureConfiguration {

	@Expose
	private int maxCapacity;

	@Expose
	private boolean periodic;

	@Expose
	private int samplingPeriod;

	@Expose
	private long validityPeriod;

	@Expose
	private String[] samplingStrategies;

	@Expose
	private String samplingStrategiesCombinaison;
	
	/**
	 * numberOfItems and delayBetweenTwoSamples are shared by every sampling strategy rather than
	 * set per strategy.
	 */
	@Expose
	private int numberOfItems;
	
	@Expose
	private int delayBetweenTwoSamples;
	
	@Expose
	private boolean sendingEvents;
	
	@Expose
	private boolean cacheEnable;
	
	/**
	 * Null when the JSON has no aggregators key; the factory then creates no aggregators.
	 */
	@Expose
	private JsonAggregatorConfiguration[] aggregators;

	public JsonMeasureConfiguration() {
	}

	/**
	 * @return the maxCapacity
	 */
	public int getMaxCapacity() {
		return maxCapacity;
	}

	/**
	 * @return the periodic
	 */
	public boolean isPeriodic() {
		return periodic;
	}

	/**
	 * @return the samplingPeriod
	 */
	public int getSamplingPeriod() {
		return samplingPeriod;
	}

	/**
	 * @return the validityPeriod
	 */
	public long getValidityPeriod() {
		return validityPeriod;
	}

	/**
	 * @return one sampling configuration per sampling strategy
	 */
	public List<SamplingConfiguration> getSamplingConfiguration() {
		// For example, strategies ["a","b"] with numberOfItems 10 and delay 5 yield two
		// configurations, (10, 5, a) and (10, 5, b). A missing array yields an empty list.
		List<SamplingConfiguration> result = new ArrayList<SamplingConfiguration>();
		if (samplingStrategies != null) {
			for (String samplingStrategy : samplingStrategies) {
				result.add(new SamplingConfiguration(numberOfItems, delayBetweenTwoSamples, samplingStrategy));
			}
		}
		return result;
	}

	public String getSamplingStrategiesCombinaison() {
		return samplingStrategiesCombinaison;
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

	/**
	 * @return the aggregators
	 */
	public JsonAggregatorConfiguration[] getAggregators() {
		return aggregators;
	}
	

	

}
