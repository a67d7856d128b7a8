package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * Bean representing a device's configuration
 */
public class DeviceConfigurationBean implements Cloneable {
	/* PROPERTIES */
	
	// Configuration property name
	private static final String PROPERTY_NAME = "name";
	
	// Configuration property value
	private static final String PROPERTY_VALUE = "value";

	// Configuration property isAvailable field
	private static final String PROPERTY_IS_AVAILABLE = "isAvailable";

	// Configuration property metadata field
	private static final String PROPERTY_METADATA = "metadata";
	
	
	/* PRIVATE VARIABLES */
	
	// Generic bean name
	private String name;
	
	// Bean value
	private String value;

	// Field is available
	private Boolean isAvailable;

	// Field metadata
	private DeviceConfigurationMetadataBean metadata;
	
	/**
	 * Constructor with name and value
	 * 
	 * @param name Bean name
	 * @param value User new value
	 */
	public DeviceConfigurationBean(String name, String value) {
		// Without an explicit value, isAvailable defaults to FALSE rather than null.
		this(name, value, Boolean.FALSE);
	}
	
	/**
	 * Constructor with name, value and isAvailable
	 * 
	 * @param name Bean name
	 * @param value User new value
	 * @param isAvailable User is available
	 */
	public DeviceConfigurationBean(String name, String value, Boolean isAvailable) {
		this(name, value, isAvailable, null);
	}
	
	/**
	 * Complete Constructor
	 * 
	 * @param name Bean name
	 * @param value User new value
	 * @param isAvailable User defined is available
	 * @param metadata User defined metadata
	 */
	@Constructor({"name", "value", "isAvailable","metadata"})
	public DeviceConfigurationBean(String name, String value, Boolean isAvailable, DeviceConfigurationMetadataBean metadata) {
		// The name is required only at construction; setName below accepts null without a check.
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null");
		}
		
		this.name = name;
		this.value = value;
		this.isAvailable = isAvailable;
		this.metadata = metadata;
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
	    // No null check here, so a bean built with a valid name can still end up with a null name.
	    this.name = name;
	}

	/**
	 * @return Bean value
	 */
	@Getter(PROPERTY_VALUE)
	@Description("Get configuration's value")
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Modify bean value 
	 * 
	 * @param value User defined new bean value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return Bean is available field
	 */
	@Getter(PROPERTY_IS_AVAILABLE)
	@Description("Get configuration's is available field")
	public Boolean getIsAvailable() {
		return this.isAvailable;
	}
	
	/**
	 * Modify bean is available
	 * 
	 * @param isAvailable User defined new bean is available
	 */
	public void setIsAvailable(Boolean isAvailable) {
		this.isAvailable = isAvailable;
	}
	
	/**
	 * @return Bean metadata
	 */
	@Getter(PROPERTY_METADATA)
	@Description("Get configuration's metadata")
	public DeviceConfigurationMetadataBean getMetadata() {
		return this.metadata;
	}
	
	/**
	 * Modify bean metadata 
	 * 
	 * @param metadata User defined new bean metadata
	 */
	public void setMetadata(DeviceConfigurationMetadataBean metadata) {
		this.metadata = metadata;
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public String toString() {
	    // The metadata is printed through its own toString, which lists its available values.
	    return "DeviceConfigurationBean: [" + PROPERTY_NAME + ": " + getName() + ";" 
						    		+ PROPERTY_VALUE + ": " + this.value + ";"
						    		+ PROPERTY_IS_AVAILABLE + ": " + this.isAvailable + ";"
						    		+ PROPERTY_METADATA + ": " + this.metadata 
						    		+ "]";
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceConfigurationBean clone() {
    	// The copy shares the same metadata object, so a change to that metadata shows in both
    	// beans; it also repeats the null-name check, so it throws if setName stored null.
    	return new DeviceConfigurationBean(this.name, this.value, this.isAvailable, this.metadata);
    }
}
