package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Status characteristic is used to inform the client about the ongoing, finished,
 * or abort status of the bulk data transfer. This is a custom characteristic
 * for reading the current transfer status and must support enabling indications.
 * Possible statuses are IDLE, TRANSFER_ONGOING, TRANSFER_FINISHED, ERROR.
 *
 */
@ProviderType
public interface BdtStatusCharacteristic extends GattCharacteristic {

	/**
	 * UUID for BDT Status Characteristic.
	 * An unique 128-bit UUID that specifies the type of the BDT Status
	 * as custom proprietary characteristic used in the bulk data transfer services.
	 */
	public static final String UUID = "02A65821-3002-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. The status values below run from 0x00 to 0x03 and fit in the signed
	 * byte returned by getCurrentStatus.
	 */
	String ASSIGNED_NAME = "Bulk Data Transfer Status Characteristic";

	/**
	 * Field IDLE.
	 */
	public static final byte IDLE = 0x00;
	/**
	 * Field TRANSFER_ONGOING.
	 */
	public static final byte TRANSFER_ONGOING = 0x01;
	/**
	 * Field TRANSFER_FINISHED.
	 */
	public static final byte TRANSFER_FINISHED = 0x02;
	/**
	 * Field ERROR.
	 */
	public static final byte ERROR = 0x03;

	/**
	 * Method for getting current status.
	 * @return byte
	 * @throws GattException in case of error
	 */
	byte getCurrentStatus() throws GattException;

	/**
	 * @return the client characteristic configuration descriptor of this characteristic
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
