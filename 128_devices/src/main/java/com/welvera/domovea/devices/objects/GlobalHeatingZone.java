package com.welvera.domovea.devices.objects;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.enums.HeatingModeEnum;
import com.welvera.domovea.devices.enums.HeatingStatusEnum;
import com.welvera.domovea.utils.StringUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * Structure representing an global heating zone
 */
public class GlobalHeatingZone implements Cloneable {
	/* PUBLIC PROPERTIES */
	
	// Global heating zone name property name
	public static final String PROPERTY_NAME = "name";
	
	// Active property name
	public static final String PROPERTY_ISACTIVE = "isActive";
	
	// Global zone mode property name
	public static final String PROPERTY_MODE = "mode";
	
	// Global zone status property name
	public static final String PROPERTY_STATUS = "status";
	
	// Global heating zone temperature property name
	public static final String PROPERTY_TEMPERATURE = "temperature";
	
	/* PRIVATE FIELDS */
	
	// Generic global heating zone name field
	private String name;
	
	// IsActive property status field
	private boolean isActive;
	
	// Global zone mode field
	@PropertyReset
	private HeatingModeEnum mode;
	
	// Global zone status field
	@PropertyReset
	private HeatingStatusEnum status;
	
	// Global heating zone temperature field
	@PropertyReset
	private Float temperature;
	
	/**
	 * Complete constructor
	 * 
	 * @param name Global heating zone name
	 * @param isActive Active status
	 * @param mode Global zone mode
	 * @param status Global zone status
	 * @param temperature Global heating zone temperature
	 */
	@Constructor({PROPERTY_NAME, PROPERTY_ISACTIVE, PROPERTY_MODE, PROPERTY_STATUS, PROPERTY_TEMPERATURE})
	public GlobalHeatingZone(String name, boolean isActive, HeatingModeEnum mode, HeatingStatusEnum status, Float temperature) {
		// The constructor stores the name as given; only setName truncates it.
		this.name = name;
		this.isActive = isActive;
		this.mode = mode;
		this.status = status;
		this.temperature = temperature;
	}
	
	/**
	 * @return Bean name
	 */
	@Getter(PROPERTY_NAME)
	@Description("Get bean name")
	public final String getName() {
		return this.name;
	}
	
	/**
	 * Modify bean name 
	 * 
	 * @param name User defined new bean name
	 */
	public final void setName(String name) {
		// The name passes through trunkStringProperty, so the stored value may be shorter than the
		// argument.
		this.name = StringUtils.trunkStringProperty(name);
	}

	/**
	 * @return Active status
	 */
	@Getter(PROPERTY_ISACTIVE)
	@Description("Get active status")
	public final boolean getIsActive() {
		return this.isActive;
	}
	
	/**
	 * Modify active status
	 * 
	 * @param active User defined new active status
	 */
	public final void setIsActive(boolean active) {
		this.isActive = active;
	}
	
	/**
	 * @return Global zone mode
	 */
	@Getter(PROPERTY_MODE)
	@Description("Get zone mode status")
	public HeatingModeEnum getMode() {
		return this.mode;
	}
	
	/**
	 * Define new global zone mode
	 * 
	 * @param pMode New mode value
	 */
	public void setMode(HeatingModeEnum pMode) {
		this.mode = pMode;
	}
	
	/**
	 * @return Global zone status
	 */
	@Getter(PROPERTY_STATUS)
	@Description("Get zone mode status")
	public HeatingStatusEnum getStatus() {
		return this.status;
	}
	
	/**
	 * Define new global zone status
	 * 
	 * @param pStatus New status
	 */
	public void setStatus(HeatingStatusEnum pStatus) {
		this.status = pStatus;
	}
	
	/**
	 * @return Global heating zone temperature
	 */
	@Getter(PROPERTY_TEMPERATURE)
	@Description("Get zone temperature")
	public Float getTemperature() {
		return this.temperature;
	}
	
	/**
	 * Define new global zone temperature
	 * 
	 * @param pTemperature New temperature
	 */
	public void setTemperature(Float pTemperature) {
		// Null is accepted, and getTemperature then returns null.
		this.temperature = pTemperature;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    public String toString() {
    	return "GlobalHeatingZone: [" + PROPERTY_NAME + ": " + this.name + "] ["
    			+ PROPERTY_ISACTIVE + ": " + this.isActive + "] ["
    			+ PROPERTY_MODE + ": " + this.mode + "] ["
    			+ PROPERTY_STATUS + ": " + this.status + "] ["
    			+ PROPERTY_TEMPERATURE + ": " + this.temperature + "]";
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public GlobalHeatingZone clone() {
    	// All fields are immutable or enums, so the copy shares no mutable state with the
    	// original.
    	return new GlobalHeatingZone(this.name, this.isActive, this.mode, this.status, this.temperature);
    }
}
