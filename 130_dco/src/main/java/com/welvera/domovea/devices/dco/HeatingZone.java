package com.welvera.domovea.devices.dco;

import com.welvera.domovea.devices.enums.HeatingModeEnum;
import com.welvera.domovea.devices.enums.HeatingStatusEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Controller that manages the global heating control device. 
 * 
 *
 */
@Item
@Name("GlobalHeatingControl")
@Version("1.0.0")
@Description("Controller that manages the global heating control device.")
@SwaggerIgnore
public interface HeatingZone extends CommonDeviceClassObject
{
	/** Heating Mode */
	@Property 
	@Description("Heating Mode")
	public static final String PROPERTY_HEATING_MODE = "heatingMode";
    
	/**
	 * Return the heating mode.
	 *
	 * @return the heating mode
	 */
	@Getter(PROPERTY_HEATING_MODE)
	HeatingModeEnum getHeatingMode(); 
	
    /** Heating Indication */
	@Property 
	@Description("Heating Indication")
	public static final String PROPERTY_HEATING_INDICATION = "heatingIndication";
    
	/**
	 * Return the heating indication.
	 *
	 * @return the heating indication
	 */
	@Getter(PROPERTY_HEATING_INDICATION)
	HeatingStatusEnum getHeatingIndication(); 
	
    /** Heating Temperature */
	@Property 
	@Description("Heating Temperature")
	public static final String PROPERTY_TEMPERATURE = "temperature";
    
	/**
	 * Return the heating temperature
	 *
	 * @return the heating temperature
	 */
	@Getter(PROPERTY_TEMPERATURE)
	float getTemperature(); 
	
}
