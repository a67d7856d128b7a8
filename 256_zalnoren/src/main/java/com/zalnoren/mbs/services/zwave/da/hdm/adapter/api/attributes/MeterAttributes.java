package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attributes for the Z-Wave Meter Command Class used by the service component
 * interfaces of a Z-Wave&reg; service component, i.e. MeterGroup.
 */
@ProviderType
public interface MeterAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.meter.";
	
	/**
	 * The type of the measured physical unit.
	 */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";
	
	/**
	 * This constant is the value for the {@link #ATTRIBUTE_TYPE} attribute which represents 
	 * electric meter.
	 */
	int METER_TYPE_ELECTRIC_METER = 1;
	
	/**
	 * This constant is the value for the {@link #ATTRIBUTE_TYPE} attribute which represents 
	 * gas meter.
	 */
	int METER_TYPE_GAS_METER = 2;
	
	/**
	 * This constant is the value for the {@link #ATTRIBUTE_TYPE} attribute which represents 
	 * water meter.
	 */
	int METER_TYPE_WATER_METER = 3;
	
	/**
	 * This constant is the value for the {@link #ATTRIBUTE_TYPE} attribute which represents 
	 * heating meter.
	 */
	int METER_TYPE_HEATING_METER = 4;
	
	/**
	 * This constant is the value for the {@link #ATTRIBUTE_TYPE} attribute which represents 
	 * cooling meter.
	 */
	int METER_TYPE_COOLING_METER = 5;
}
