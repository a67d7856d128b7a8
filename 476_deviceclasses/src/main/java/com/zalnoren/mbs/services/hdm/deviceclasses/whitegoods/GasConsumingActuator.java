/*
 * Actuator that turns an appliance's gas supply on and off, with the matching operation names as
 * constants.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface GasConsumingActuator extends Actuator {

	static final String OPERATION_ENABLE_GAS  = "enableGas";

	static final String OPERATION_DISABLE_GAS = "disableGas";

	void enableGas() throws HomeDeviceException;

	void disableGas() throws HomeDeviceException;

}
