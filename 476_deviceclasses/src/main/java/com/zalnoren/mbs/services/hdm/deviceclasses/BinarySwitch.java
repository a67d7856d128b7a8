package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * BinarySwitch interface represents a simple ON/OFF switch. It could be a
 * wall switch, a plug-in outlet or something similar.
 *
 */
@Deprecated
public interface BinarySwitch extends Actuator {
	/**
	 * The "state" read-only property represents whether the switch is currently 
	 * in an ON or OFF state.
	 */
	public static final String PROPERTY_STATE = "state";

	/**
	 * A binary switch is in an OFF state.
	 */
	public static final int STATE_OFF = 0;

	/**
	 * A binary switch is in an ON state.
	 */
	public static final int STATE_ON = 1;

	/**
	 * Operation which turns the switch off.
	 */
	public static final String OPERATION_TURN_OFF = "turnOff";

	/**
	 * Operation which turns the switch on.
	 */
	public static final String OPERATION_TURN_ON = "turnOn";

	/**
	 * Operation which toggles the state of the switch.
	 */
	public static final String OPERATION_TOGGLE = "toggle";

	/**
	 * Returns the current ON/OFF state of the switch.
	 *
	 * @return switch state, one of STATE_OFF or STATE_ON
	 * @throws HomeDeviceException - if the state of the switch cannot be read from the device.
	 */
	public int getState() throws HomeDeviceException;

	/**
	 * Turns the power on.
	 *
	 * @throws HomeDeviceException - if the switch cannot be turned on.
	 */ 
	public void turnOn() throws HomeDeviceException;

	/**
	 * Turns the power off.
	 *
	 * @throws HomeDeviceException - if the switch cannot be turned off.
	 */ 
	public void turnOff() throws HomeDeviceException;

	/**
	 * Switches the actual state of the switch to the other way round.
	 *
	 * @throws HomeDeviceException - if the state of the switch cannot be toggled.
	 */ 
	public void toggle() throws HomeDeviceException;	
}
