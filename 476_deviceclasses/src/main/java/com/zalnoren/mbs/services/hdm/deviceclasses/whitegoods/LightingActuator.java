/*
 * Actuator that switches an appliance's light and reports whether it is lit.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface LightingActuator extends Actuator {

	static final String OPERATION_START_LIGHTING    = "startLighting";

	static final String OPERATION_STOP_LIGHTING     = "stopLighting";

	static final String PROPERTY_LIGHTING_STATUS    = "lightingStatus";

	/**
	 * LIGHTING_ON and LIGHTING_OFF are the two boolean values for the lightingStatus property,
	 * which getLightingStatus returns.
	 */
	static final boolean LIGHTING_ON                = true;

	static final boolean LIGHTING_OFF               = false;

	boolean getLightingStatus() throws HomeDeviceException;

	/**
	 * Each of startLighting and stopLighting has a matching OPERATION_ name above.
	 */
	void startLighting() throws HomeDeviceException;

	void stopLighting() throws HomeDeviceException;

}
