package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to issue a generic command,
 * which specifies the action to perform in the normal operating mode.
 *
 */
@ProviderType
public interface ScdGenericCommandsCharacteristic extends GattCharacteristic {

	/**
	 * UUID for Generic Commands Characteristic.
	 * An unique 128-bit UUID that specifies the type of the Generic Commands
	 * as custom proprietary characteristic used in the SCD Settings service.
	 */
	public static final String UUID = "02A65821-0004-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. The command values are grouped by their high nibble: 0x00 default,
	 * 0x10 FOTA, 0x2x STE-related, 0x30 erase. CMD_FOTA resets the device, and
	 * CMD_ERASE_SENSOR_DATA erases the collected sensor data.
	 */
	String ASSIGNED_NAME = "Generic Commands Characteristic";

	/**
	 * Default mode.
	 */
	public int CMD_DEFAULT = 0x00;

	/**
	 * FOTA mode. This command resets your product into the FOTA mode
	 * so that you can update the software.
	 */
	public int CMD_FOTA = 0x10;

	/**
	 * Ste mode.
	 */
	public int CMD_TOGGLE_STE = 0x20;

	/**
	 * Reset threshold flags mode.
	 */
	public int CMD_RESET_THRESHOLD_FLAGS = 0x21;

	/**
	 * This command erases all the sensor data
	 * that has been collected by the SCD device.
	 */
	public int CMD_ERASE_SENSOR_DATA = 0x30;


	/**
	 * Method for getting command mode.
	 * @return int
	 * @throws GattException in case of error
	 */
	int getCommandMode() throws GattException;

	/**
	 * Method for setting command mode.
	 * @param commandMode command mode to set
	 * @throws GattException in case of error
	 */
	void setCommandMode(int commandMode) throws GattException;

}
