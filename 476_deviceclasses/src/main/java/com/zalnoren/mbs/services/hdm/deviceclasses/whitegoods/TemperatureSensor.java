/*
 * Sensor that reports current and target temperature as integers, with the matching property names
 * as constants.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

@Deprecated
public interface TemperatureSensor extends Sensor {

	static final String PROPERTY_CURRENT_TEMPERATURE = "currentTemperature";

	static final String PROPERTY_TARGET_TEMPERATURE  = "targetTemperature";

	/**
	 * Getters and property names pair up: currentTemperature with getCurrentTemperature,
	 * targetTemperature with getTargetTemperature.
	 */
	int getCurrentTemperature() throws HomeDeviceException;

	int getTargetTemperature() throws HomeDeviceException;

}
