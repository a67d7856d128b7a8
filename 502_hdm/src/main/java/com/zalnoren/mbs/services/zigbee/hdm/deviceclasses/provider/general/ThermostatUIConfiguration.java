package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MBS thermostat ui configration actuator defines operations and properties to deals with
 * thermostat ui configration devices implementation. The MBS thermostat ui configration actuator operations are
 * invoked when the system needs to perform a specific action on the multistate device
 * or when it needs to retrieve the associated with this actuator device properties.
 * <p>
 * 
 * Code example:
 * 
 * <pre>
 * &hellip;
 * ThermostatUIConfiguration thermostatUIConfiguration = (ThermostatUIConfiguration) device.getExtension(ThermostatUIConfiguration.NAME);
 * if (thermostatUIConfiguration != null) {
 *    thermostatUIConfiguration.setDisplayMode(0);
 * }
 * &hellip;
 * </pre>
 * 
 * @see Actuator
 */
@Deprecated
@ProviderType
public interface ThermostatUIConfiguration extends Actuator {

	/**
	 * unsigned 8-bit 0x00 Use Celsius <b>DISPLAY_MODE_CELSIUS</b> = 0x00;
	 */
	public static final int DISPLAY_MODE_CELSIUS = 0x00;

	/**
	 * unsigned 8-bit 0x01 Use Fahrenheit <b>DISPLAY_MODE_FAHRENHEIT</b> = 0x01;
	 */
	public static final int DISPLAY_MODE_FAHRENHEIT = 0x01;

	/**
	 * unsigned 8-bit 0x00 No Lockout <b>KEYPAD_NO_LOCKOUT</b> = 0x00;
	 */
	public static final int KEYPAD_NO_LOCKOUT = 0x00;

	/**
	 * unsigned 8-bit 0x01 Level 1 Lockout <b>KEYPAD_LEVEL_1_LOCKOUT</b> = 0x01;
	 */
	public static final int KEYPAD_LEVEL_1_LOCKOUT = 0x01;

	/**
	 * unsigned 8-bit 0x02 Level 2 Lockout <b>KEYPAD_LEVEL_2_LOCKOUT</b> = 0x02;
	 */
	public static final int KEYPAD_LEVEL_2_LOCKOUT = 0x02;

	/**
	 * unsigned 8-bit 0x03 Level 3 Lockout <b>KEYPAD_LEVEL_3_LOCKOUT</b> = 0x03;
	 */
	public static final int KEYPAD_LEVEL_3_LOCKOUT = 0x03;

	/**
	 * unsigned 8-bit 0x04 Level 4 Lockout <b>KEYPAD_LEVEL_4_LOCKOUT</b> = 0x04;
	 */
	public static final int KEYPAD_LEVEL_4_LOCKOUT = 0x04;

	/**
	 * unsigned 8-bit 0x05 Level 5 Lockout <b>KEYPAD_LEVEL_5_LOCKOUT</b> = 0x05;
	 */
	public static final int KEYPAD_LEVEL_5_LOCKOUT = 0x05;

	/**
	 * unsigned Enumeration 0x00-0xFF <b>PROPERTY_DISPLAY_MODE</b>
	 * = "displayMode"
	 */
	public static final String PROPERTY_DISPLAY_MODE = "displayMode";

	/**
	 * unsigned Enumeration 0x00-0xFF <b>PROPERTY_KEYPAD_LOCKOUT</b> =
	 * "keypadLockout"
	 */
	public static final String PROPERTY_KEYPAD_LOCKOUT = "keypadLockout";

	/**
	 * Gets get the temperature units the remote sensor should display.
	 * 
	 * @return display temperature units.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the
	 *             device or if the read request is not supported.
	 */
	public int getDisplayMode() throws HomeDeviceException;

	/**
	 * Sets the temperature units the remote sensor should display.
	 * 
	 * @param value
	 *            the value to be set.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the
	 *             device or if the write request is not supported.
	 */
	public void setDisplayMode(int value) throws HomeDeviceException;

	/**
	 * Get the level of conditions to be locked out on the thermostat.
	 * 
	 * @return unsigned value of KeypadLockout level.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the
	 *             device or if the read request is not supported.
	 */
	public int getKeypadLockout() throws HomeDeviceException;

	/**
	 * sets the level of conditions to be locked out on the thermostat.
	 * 
	 * @param value
	 *            the value to be set.
	 * @throws HomeDeviceException
	 *             if there is any internal error in the communication with the
	 *             device or if the write request is not supported.
	 */
	public void setKeypadLockout(int value) throws HomeDeviceException;
}
