package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Control characteristic is used to start and abort the transfer of sensor data.
 * A client Control Point command write is initiated as Write with Response.
 *
 */
@ProviderType
public interface BdtControlCharacteristic extends GattCharacteristic {

	/**
	 * UUID for BDT Control Characteristic.
	 * An unique 128-bit UUID that specifies the type of the BDT Control
	 * as custom proprietary characteristic used in the bulk data transfer services.
	 */
	public static final String UUID = "02A65821-3001-1000-2000-B05CB05CB05C";

	/**
	 * Interface fields are implicitly public static final, so this is a constant like UUID. The
	 * UUIDs of this family differ only in the second group, and lookups compare them ignoring
	 * case.
	 */
	String ASSIGNED_NAME = "Bulk Data Transfer Control Characteristic";

	/**
	 * Command used to stop transfer of sensor data.
	 */
	public static final byte STOP_TRANSFER = 0x00;

	/**
	 * Command used to start transfer of sensor data.
	 */
	public static final byte START_TRANSFER_OF_SENSOR_DATA = 0x01;


	/**
	 * Method for setting control.
	 * @param control control
	 * @throws GattException in case of error
	 */
	void setControl(byte control) throws GattException;
}
