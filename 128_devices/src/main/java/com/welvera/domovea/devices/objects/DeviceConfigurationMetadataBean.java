package com.welvera.domovea.devices.objects;

import com.welvera.domovea.utils.ObjectUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Arrays;
import java.util.List;

/**
 * Bean representing a device's configuration metadata
 */
public class DeviceConfigurationMetadataBean {
	/* PROPERTIES */
	
	// Metadata type property name
	private static final String PROPERTY_TYPE = "type";
	
	// Metadata available values property name
	private static final String PROPERTY_AVAILABLE_VALUES = "availableValues";
	
	
	/* PRIVATE VARIABLES */
	
	// Generic bean type
	private String type;
	
	// Bean available values
	private List<String> availableValues;


	
	/**
	 * Empty constructor
	 */
	public DeviceConfigurationMetadataBean() {	}
	
	/**
	 * Single parameter constructor
	 * 
	 * @param type Metadata type
	 */
	public DeviceConfigurationMetadataBean(String type) {
		// With a single argument, the available values are left null rather than set to an empty
		// list.
		this(type, null);
	}

	/**
	 * Complete Constructor
	 * 
	 * @param type Metadata type
	 * @param availableValues Available values
	 */
	@Constructor({"type", "availableValues"})
	public DeviceConfigurationMetadataBean(String type, List<String> availableValues) {
		this.type = type;
		// Stored as a copy so the caller's list cannot alter these values afterwards.
		this.availableValues = ObjectUtils.clone(availableValues);
	}
	
	/**
	 * @return Bean type
	 */
	@Getter(PROPERTY_TYPE)
	@Description("Get bean metadata's type")
	public String getType() {
		return this.type;
	}
	
	/**
	 * Modify bean type 
	 * 
	 * @param type User defined new bean type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return Bean available values
	 */
	@Getter(PROPERTY_AVAILABLE_VALUES)
	@Description("Get bean metadata's available values")
	public List<String> getAvailableValues() {
		// Returns a copy, so the stored values change only through setAvailableValues.
		return ObjectUtils.clone(this.availableValues);
	}
	
	/**
	 * Modify bean available values 
	 * 
	 * @param availableValues User defined new bean available values
	 */
	public void setAvailableValues(List<String> availableValues) {
		this.availableValues = ObjectUtils.clone(availableValues);
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public String toString() {
	    // A null list prints as null; otherwise its elements are printed in brackets.
	    return "DeviceConfigurationMetadataBean: [" + PROPERTY_TYPE + ": " + this.type + ";" 
						    		+ PROPERTY_AVAILABLE_VALUES + ": " + (this.availableValues == null ? null : Arrays.deepToString(this.availableValues.toArray()))
						    		+ "]";
	}
}
