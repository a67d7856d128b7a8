package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Data characteristic is used to transfer the sensor data
 * from the Bulk Data Transfer Service to the client, encapsulated in an ATTP header.
 *
 */
@ProviderType
public interface BdtDataCharacteristic extends GattCharacteristic {
	/**
	 * UUID for BDT Data Characteristic.
	 * An unique 128-bit UUID that specifies the type of the BDT Data
	 * as custom proprietary characteristic used in the bulk data transfer services.
	 */
	public static final String UUID = "02A65821-3003-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. The data characteristic exposes its configuration descriptor so the
	 * client can enable delivery of the data.
	 */
	String ASSIGNED_NAME = "Bulk Data Transfer Data Characteristic";

	/**
	 * @return the client characteristic configuration descriptor of this characteristic
	 */
	ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
