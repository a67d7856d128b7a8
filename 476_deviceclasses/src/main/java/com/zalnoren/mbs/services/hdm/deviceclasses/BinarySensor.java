package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

/**
 * BinarySensor interface represents binary device, such as motion detector, 
 * a contact sensor or other binary sensors.
 *
 */
@Deprecated
public interface BinarySensor extends Sensor {
	/**
	 * String representing contact sensor
	 */
	public static final String TYPE_CONTACT = "contact";

	/**
	 * String representing door sensor
	 */
	public static final String TYPE_DOOR = "door";

	/**
	 * String representing window sensor
	 */
	public static final String TYPE_WINDOW = "window";

	/**
	 * String representing motion detector
	 */
	public static final String TYPE_MOTION = "motion";

	/**
	 * String representing people occupancy
	 */
	public static final String TYPE_OCCUPANCY = "occupancy";

	/**
	 * String representing CO2 detection
	 */
	public static final String TYPE_CO2 = "CO2";
	
	/**
	 * String representing water detection
	 */
	public static final String TYPE_WATER = "water";

	/**
	 * String representing rain detection
	 */
	public static final String TYPE_RAIN = "rain";

	/**
	 * String representing gas sensor
	 */
	public static final String TYPE_GAS = "gas";

	/**
	 * String representing alarm
	 */
	public static final String TYPE_ALARM = "alarm";

	/**
	 * String representing fire
	 */
	public static final String TYPE_FIRE = "fire";

	/**
	 * String representing smoke
	 */
	public static final String TYPE_SMOKE = "smoke";

	/**
	 * The property representing the state of the binary sensor device.
	 */
	public static final String PROPERTY_STATE = "state";

	/**
	 * A method which returns the current state of the binary sensor device.
	 *
	 * @return true (binary 1), if the device is in an active/initiated state (e.g. motion sensor has detected motion), 
	 * false (binary 0) otherwise.
	 * @throws com.zalnoren.mbs.services.hdm.HomeDeviceException - If the current state cannot be read from the device.
	 */
	public boolean getState() throws HomeDeviceException;
}
