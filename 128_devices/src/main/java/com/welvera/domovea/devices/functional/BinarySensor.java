package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Binary sensor interface.
 */
@Item
@Name("Binary sensor")
@Version("1.0.2")
@Description("Sensor interface with a binary output.")
public interface BinarySensor extends CommonDeviceFunctional {

	// Properties
	/**
	 * The <code>booleanState</code> property. Gets the boolean state value.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The sensor boolean state")
	public static final String PROPERTY_BOOLEAN_STATE = "booleanState";

	/**
	 * Gets the boolean state value.
	 * 
	 * @return the boolean state value.
	 */
	@Getter(PROPERTY_BOOLEAN_STATE)
	public Boolean getBooleanState();
	
	
	
	/**
	 * The <code>customLabelOn</code> property. 
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("The custom label for ON state.")
	public static final String PROPERTY_CUSTOM_LABEL_ON = "customLabelOn";

	/**
	 * Gets the custom label for ON state.
	 * 
	 * @return the custom label for ON state.
	 */
	@Getter(PROPERTY_CUSTOM_LABEL_ON)
	public String getCustomLabelOn();

	/**
	 * Sets the custom label for ON state.
	 * 
	 * @param customLabelOn 
	 * 			  The custom label for ON state.
	 */
	@Setter(PROPERTY_CUSTOM_LABEL_ON)
	public void setCustomLabelOn(String customLabelOn);

	
	
	/**
	 * The <code>customLabelOff</code> property. 
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("The custom label for OFF state")
	public static final String PROPERTY_CUSTOM_LABEL_OFF = "customLabelOff";

	/**
	 * Gets the custom label for OFF state.
	 * 
	 * @return the custom label for OFF state.
	 */
	@Getter(PROPERTY_CUSTOM_LABEL_OFF)
	public String getCustomLabelOff();

	/**
	 * Sets the custom label for OFF state.
	 * 
	 * @param customLabelOff 
	 * 			  The custom label for OFF state.
	 */
	@Setter(PROPERTY_CUSTOM_LABEL_OFF)
	public void setCustomLabelOff(String customLabelOff);
	
	
}
