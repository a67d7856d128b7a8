package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to toggle
 * between STE and normal operating mode.
 *
 */
@ProviderType
public interface ModeSelectionCharacteristic extends GattCharacteristic {

	/**
	 * UUID for Mode Selection characteristics.
	 * An unique 128-bit UUID that specifies the type of the Mode Selection
	 * as custom proprietary characteristic used in the SCD Settings service.
	 */
	public static final String UUID = "02A65821-0003-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. The mode constants below are int values of 0x00 and 0xFF, so callers
	 * should compare them as int values.
	 */
	String ASSIGNED_NAME = "Mode Selection Characteristic";

	/**
	 * Ste Mode.
	 */
	public int MODE_STE = 0x00;

	/**
	 * Mode Selection.
	 */
	public int MODE_SELECTION = 0xFF;


	/**
	 * Method for getting current mode.
	 * @return int
	 * @throws GattException in case of error
	 */
	int getMode() throws GattException;

	/**
	 * Method for setting current mode.
	 * @param mode mode to set
	 * @throws GattException in case of error
	 */
	void setMode(int mode) throws GattException;
}
