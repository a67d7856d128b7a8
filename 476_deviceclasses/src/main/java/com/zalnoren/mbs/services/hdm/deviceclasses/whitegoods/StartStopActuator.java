/*
 * Actuator with start, stop and pause operations, whose operation names are also given as
 * constants.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface StartStopActuator extends Actuator
{

	static final String OPERATION_START = "start";

	static final String OPERATION_STOP  = "stop";

	/**
	 * "pause" has no separate property here, so callers read the result through the appliance
	 * state.
	 */
	static final String OPERATION_PAUSE = "pause";

	void start() throws HomeDeviceException;

	void stop() throws HomeDeviceException;

	void pause() throws HomeDeviceException;

}
