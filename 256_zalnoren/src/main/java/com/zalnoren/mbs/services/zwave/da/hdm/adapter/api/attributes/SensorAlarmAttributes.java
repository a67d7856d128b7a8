package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attributes for the Z-Wave Sensor Alarm Command Class used by the service component
 * interfaces of a Z-Wave&reg; service component, i.e. SensorGroup.
 */
@ProviderType
public interface SensorAlarmAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.sensor.alarm.";
	
	/**
	 * The type of the sensor.
	 */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "GENERAL PURPOSE".
	 */
	int TYPE_GENERAL_PURPOSE_ALARM = 0;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "SMOKE".
	 */
	int TYPE_SMOKE_ALARM = 1;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "CO".
	 */
	int TYPE_CO_ALARM = 2;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "CO2".
	 */
	int TYPE_CO2_ALARM = 3;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "HEAT".
	 */
	int TYPE_HEAT_ALARM = 4;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the sensor
	 * type is "WATER LEAK".
	 */
	int TYPE_WATER_LEAK_ALARM = 5;
}
