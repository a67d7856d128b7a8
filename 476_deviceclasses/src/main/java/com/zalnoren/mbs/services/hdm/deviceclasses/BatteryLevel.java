package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

/**
 * BatteryLevel interface represents an additional function of the Home Device, which 
 * indicates the level of the battery in percent or a low battery state.
 *
 */
@Deprecated
public interface BatteryLevel extends Sensor {
	/**
	 * Property, representing the battery level in percent
	 */
	public static final String PROPERTY_BATTERY_LEVEL = "batteryLevel";

	/**
	 * Property, indicating that the battery level is low
	 */
	public static final String PROPERTY_LOW_BATTERY = "lowBattery";

	/**
	 * Returns the battery level in percent.
	 *
	 * @return the battery level in percent
	 * @throws HomeDeviceException  - if the battery level in percent cannot be read from the device.
	 */
	public int getBatteryLevel() throws HomeDeviceException;

	/**
	 * Returns the indication, if the battery level is low.
	 *
	 * @return whether the battery level is low
	 * @throws HomeDeviceException  - if information about low battery state cannot be read from the device.
	 */
	public boolean getLowBattery() throws HomeDeviceException;
}
