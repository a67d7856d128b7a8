package com.hg.osgi.fwk.database.measure;

import com.hg.osgi.fwk.database.sampling.SamplingConfiguration;

import java.util.List;

/**
 * Measure configuration possibilities
 * It should be used to create and/or retrieve a Measure
 */
public class MeasureConfiguration{

	/**
	 * Identifier of the Measure, can be null if it is a new measure
	 */
	private Long measureId;
	
	/**
	 * Storage set identifier
	 */
	private Integer storageSetId;
	
	/**
	 * Maximum capacity for the Measure
	 */
	private Integer maxCapacity;
	
	/**
	 * 	Sampling period in ms
	 */
	private Integer samplingPeriod;
	
	/**
	 * Validity period in ms
	 */
	private Long validityPeriod;
	
	/**
	 * Current status of the measure
	 */
	private String status;
	
	/**
	 * Target of the Measure
	 */
	private String target;
	
	/**
	 * What kind of MeasureItem can we stored.
	 */
	private String measureDataType;
	
	/**
	 * Is the Measure is a periodic one.
	 */
	private boolean periodic;
	
	/**
	 * Sampling combination 
	 * 
	 * E.g. : if "1-2-4", means that we take to the first item, then do not 
	 * take into account for two index items, then take for the four exemple
	 * and so another time for one item, two items, four items, and so on.
	 */
	private String samplingCombination;
	
	/**
	 * Sampling configuration List
	 */
	private List<SamplingConfiguration> samplingConfiguration;
	
	/**
	 * Storage behavior, when the maximum capacity is reached
	 */
	private String storageBehavior;
	
	/**
	 * True if the measure will send events, false otherwise
	 */
	private boolean sendingEvents = false;
	
	/**
	 * True if caching is enable for the given measure, false otherwise
	 */
	private boolean cacheEnabled = true;
	
	

	public MeasureConfiguration() {
		super();
	}

    /**
     * Creates a new {@link MeasureConfiguration} object.
     * 
     * @deprecated Please use the Long variant of this constructor {@link MeasureConfiguration#MeasureConfiguration(Long, Integer, Integer, Integer, Long, String, String, Boolean, String, List, String, Boolean, String, boolean)}
     *
     */
	@Deprecated
	public MeasureConfiguration(Long measureId, Integer storageSetId, Integer maxCapacity, Integer samplingPeriod,
			Integer validityPeriod, String status, String target, Boolean periodic, String samplingCombination, List<SamplingConfiguration> samplingConfiguration,
                                String storageBehavior, Boolean sendingEvents, String measureDataType, boolean cacheEnabled) {
		// A null Integer validity period stays null rather than unboxing; any non-null value
		// widens to long without loss.
		this(measureId, storageSetId, maxCapacity, samplingPeriod, validityPeriod==null?null:validityPeriod.longValue(), status, target, periodic, samplingCombination, samplingConfiguration, storageBehavior, sendingEvents, measureDataType, cacheEnabled);
	}


	/**
	 * Creates a new {@link MeasureConfiguration} object.
	 *
	 */
	public MeasureConfiguration(Long measureId, Integer storageSetId, Integer maxCapacity, Integer samplingPeriod,
								Long validityPeriod, String status, String target, Boolean periodic, String samplingCombination, List<SamplingConfiguration> samplingConfiguration,
								String storageBehavior, Boolean sendingEvents, String measureDataType, boolean cacheEnabled) {
		// Runs the no-arg constructor first, so the field defaults (sendingEvents false,
		// cacheEnabled true) are set and then overwritten by the arguments below.
		this();
		this.measureId = measureId;
		this.storageSetId = storageSetId;
		this.maxCapacity = maxCapacity;
		this.samplingPeriod = samplingPeriod;
		this.validityPeriod = validityPeriod;
		this.status = status;
		this.target = target;
		// periodic is a primitive boolean, so a null Boolean argument unboxes here and throws
		// NullPointerException.
		this.periodic = periodic;
		this.samplingCombination = samplingCombination;
		this.samplingConfiguration = samplingConfiguration;
		this.storageBehavior = storageBehavior;
		// sendingEvents is also a primitive boolean; passing a null Boolean throws
		// NullPointerException at this assignment.
		this.sendingEvents = sendingEvents;
		this.measureDataType = measureDataType;
		this.cacheEnabled = cacheEnabled;
	}



	public Long getMeasureId() {
		return measureId;
	}


	public void setMeasureId(Long measureId) {
		this.measureId = measureId;
	}


	public Integer getStorageSetId() {
		return storageSetId;
	}


	public void setStorageSetId(Integer storageSetId) {
		this.storageSetId = storageSetId;
	}


	public Integer getMaxCapacity() {
		return maxCapacity;
	}


	public void setMaxCapacity(Integer maxCapacity) {
		this.maxCapacity = maxCapacity;
	}


	public Integer getSamplingPeriod() {
		return samplingPeriod;
	}


	public void setSamplingPeriod(Integer samplingPeriod) {
		this.samplingPeriod = samplingPeriod;
	}

	/**
	 * Returns the validity period as Long
	 */
	public Long getValidityPeriodAsLong(){
		return validityPeriod;
	}

	/**
	 * Setter for validity period
	 */
	public void setValidityPeriod(Long validityPeriod){
		this.validityPeriod = validityPeriod;
	}

	/**
	 * Getter for validity period
	 * @deprecated Use {@link #getValidityPeriodAsLong()}
	 */
	@Deprecated
	public Integer getValidityPeriod() {
		// Narrowing to int keeps only the low 32 bits, so a period above Integer.MAX_VALUE ms
		// (about 24.8 days) comes back wrong, possibly negative; for example 3000000000 ms returns
		// -1294967296.
		return validityPeriod==null?null:validityPeriod.intValue();
	}


	/**
	 * Setter for validity period
	 * @deprecated Use {@link #setValidityPeriod(Long)}
	 */
	@Deprecated
	public void setValidityPeriod(Integer validityPeriod) {
		// Stored as a long, so the Long getter always returns this value exactly.
		this.validityPeriod = validityPeriod==null?null:validityPeriod.longValue();
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public String getTarget() {
		return target;
	}


	public void setTarget(String target) {
		this.target = target;
	}


	/**
	 * Autoboxes the primitive field, so this never returns null.
	 */
	public Boolean isPeriodic() {
		return periodic;
	}


	/**
	 * A null argument unboxes and throws NullPointerException.
	 */
	public void setPeriodic(Boolean periodic) {
		this.periodic = periodic;
	}


	public String getSamplingCombination() {
		return samplingCombination;
	}


	public void setSamplingCombination(String samplingCombination) {
		this.samplingCombination = samplingCombination;
	}

	public List<SamplingConfiguration> getSamplingConfiguration() {
		return samplingConfiguration;
	}


	public void setSamplingConfiguration(List<SamplingConfiguration> samplingConfiguration) {
		this.samplingConfiguration = samplingConfiguration;
	}


	public String getStorageBehavior() {
		return storageBehavior;
	}



	public void setStorageBehavior(String storageBehavior) {
		this.storageBehavior = storageBehavior;
	}



	/**
	 * Autoboxes the primitive field, so this never returns null.
	 */
	public Boolean isSendingEvents() {
		return sendingEvents;
	}



	/**
	 * A null argument unboxes and throws NullPointerException.
	 */
	public void setSendingEvents(Boolean sendingEvents) {
		this.sendingEvents = sendingEvents;
	}


	public String getMeasureDataType() {
		return measureDataType;
	}


	public void setMeasureDataType(String measureDataType) {
		this.measureDataType = measureDataType;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

}
