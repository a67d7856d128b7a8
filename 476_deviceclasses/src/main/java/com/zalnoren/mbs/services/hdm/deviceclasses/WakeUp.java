package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Device class of a device that sleeps most of the time: whether it is awake ("awake"), and the
 * operation that sends it back to sleep ("goToSleep"). Requests for a sleeping device wait until it
 * is awake.
 */
@Deprecated
public interface WakeUp {

	/**
	 * The property and operation names match getAwake and goToSleep.
	 */
	public static final String PROPERTY_AWAKE = "awake";

	public static final String OPERATION_GO_TO_SLEEP = "goToSleep";

	public boolean getAwake() throws HomeDeviceException;

	public void goToSleep() throws HomeDeviceException;
}
