package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to set the SCD device name.
 * A write to this characteristic causes the SCD device name to change.
 */
@ProviderType
public interface ScdDeviceNameCharacteristic extends GattCharacteristic {
	/**
	 * UUID for SCD Device Name characteristic.
	 * An unique 128-bit UUID that specifies the type of the SCD Device Name
	 * as custom proprietary characteristic used in the SCD Settings service.
	 */
	public static final String UUID = "02A65821-0005-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. Per the type comment, writing a name through setDeviceName changes the
	 * name of the SCD device.
	 */
	String ASSIGNED_NAME = "SCD Device Name Characteristic";

	/**
	 * Method for setting the SCD device name.
	 * @param deviceName device name to set
	 * @throws GattException in case of error
	 */
	void setDeviceName(String deviceName) throws GattException;
}
