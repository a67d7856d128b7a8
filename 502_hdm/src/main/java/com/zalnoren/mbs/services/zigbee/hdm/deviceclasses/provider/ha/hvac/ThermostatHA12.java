package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.hvac;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * A home deviceclass to expose methods specific to the Thermostat device
 * 1.2 - the functionality of the device, specified if light, 
 * heating/cooling is be on, off, etc. or is in automatic mode.
 * </p>
 * <p>
 * Attributes:
 * <ul>
 * <li><i>state</i> - the current state of the device</li>
 * <li><i>mode</i> - the mode the thermostat is set to</li>
 * <li><i>controlMode</i> - the control mode the thermostat is set to</li>
 * </ul>
 * </p>
 * 
 */
@Deprecated
@ProviderType
public interface ThermostatHA12 {

	/* Mode and state values */
	public static final int MODE_OFF = 0;
	/**
	 * Mode value 2 is skipped, so a mode cannot be used as an array index or range bound. Callers
	 * should check against getSupportedModes() instead.
	 */
	public static final int MODE_AUTO = 1;
	public static final int MODE_COOL = 3;
	public static final int MODE_HEAT = 4;
	public static final int MODE_EMERGENCY_HEATING = 5;
	public static final int MODE_PRECOOLING = 6;
	public static final int MODE_FAN_ONLY = 7;
	public static final int MODE_DRY = 8;
	public static final int MODE_SLEEP = 9;

	/**
	 * State values are numbered separately from the mode values. For example, heating is MODE_HEAT
	 * 4 but STATE_HEAT 2, so a mode must never be compared to a state.
	 */
	public static final int STATE_OFF = 0;
	public static final int STATE_COOL = 1;
	public static final int STATE_HEAT = 2;
	public static final int STATE_EMERGENCY_HEATING = 3;
	public static final int STATE_PRECOOLING = 4;
	public static final int STATE_FAN_ONLY = 5;
	public static final int STATE_DRY = 6;
	public static final int STATE_SLEEP = 7;

	/**
	 * The control modes run contiguously from 0 to 5 and are independent of the mode and state
	 * numbering.
	 */
	public static final int CONTROL_MODE_COOLING_ONLY = 0;
	public static final int CONTROL_MODE_COOLING_WITH_REHEAT = 1;
	public static final int CONTROL_MODE_HEATING_ONLY = 2;
	public static final int CONTROL_MODE_HEATING_WITH_REHEAT = 3;
	public static final int CONTROL_MODE_COOLING_AND_HEATING_4_PIPES = 4;
	public static final int CONTROL_MODE_COOLING_AND_HEATING_4_PIPES_WITH_REHEAT = 5;

	public static final String PROPERTY_STATE = "state";
	public static final String PROPERTY_MODE = "mode";
	public static final String PROPERTY_CONTROL_MODE = "controlMode";
	/**
	 * These keys expose arrays rather than single values. They list the constants this particular
	 * device accepts or reports.
	 */
	public static final String PROPERTY_SUPPORTED_MODES = "supportedModes";
	public static final String PROPERTY_SUPPORTED_STATES = "supportedStates";
	public static final String PROPERTY_SUPPORTED_CONTROL_MODES = "supportedControlModes";

	/**
	 * Returns one of the STATE_ constants, describing what the device is doing now, which can
	 * differ from the mode it is set to.
	 */
	int getState() throws HomeDeviceException;

	int getMode() throws HomeDeviceException;

	/**
	 * 
	 * @param mode
	 *            the mode to set
	 * @throws HomeDeviceException
	 * @throws IllegalArgumentException
	 *             if such mode is not supported by the device
	 */
	void setMode(int mode) throws HomeDeviceException, IllegalArgumentException;

	/**
	 * Returns one of the CONTROL_MODE_ constants.
	 */
	int getControlMode() throws HomeDeviceException;

	/**
	 * Accepts a CONTROL_MODE_ constant; callers should check it against getSupportedControlModes()
	 * first.
	 */
	void setControlMode(int controlMode) throws HomeDeviceException;

	/**
	 * The values returned here are the only ones setMode accepts without an
	 * IllegalArgumentException.
	 */
	int[] getSupportedModes() throws HomeDeviceException;

	int[] getSupportedStates() throws HomeDeviceException;

	int[] getSupportedControlModes() throws HomeDeviceException;
}
