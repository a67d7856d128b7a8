/*
 * Hob with appliance state and start/stop, a plate-count property, and string identifiers for the
 * hob kinds.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface Hob extends WhiteGoodAppliance, StartStopActuator {
	static final String TYPE_HIGHLIGHT      = "highlight";

	static final String TYPE_INDUCTION      = "induction";

	static final String TYPE_GAS            = "gas";

	static final String TYPE_COMBINATION    = "combination";

	static final String PROPERTY_PLATE_NUMBERS = "plateNumbers";

	/**
	 * Returns how many plates the hob has, the value of the plateNumbers property.
	 */
	int getPlateNumbers() throws HomeDeviceException;
}
