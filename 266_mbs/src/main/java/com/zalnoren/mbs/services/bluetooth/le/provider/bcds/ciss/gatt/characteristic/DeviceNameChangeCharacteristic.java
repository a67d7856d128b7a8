package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Device Name Change Characteristic allows the client to reset the sensor to the factory
 * setting or changing the device name.
 * UTF-8S is an assigned type for UTF-8 string with length limited to specific characteristic.
 */
@ProviderType
public interface DeviceNameChangeCharacteristic extends GattCharacteristic {
	/**
	 * Short 16-bit UUID of the characteristic. It sits in the same 75xx range as the data and
	 * control characteristics of this sensor.
	 */
	final static String UUID = "750B";
	/**
	 * Display name paired with UUID. This interface has only a setter, so the characteristic is
	 * written and never read here.
	 */
	final static String ASSIGNED_NAME = "Device Name Change Characteristic";

	/**
	 * Writes a value to the characteristic.
	 * The format is b1, b2, b3, b4, x, where:
	 * 		b1 = reset to factory setting
	 * 		b2 = send a reset device name
	 * 		b3 = update device name eraseCache (must be 1 to trigger the device name restart)
	 * 		b4 = update device name flag (must be 1 to trigger the device name restart)
	 * 		x = device name to be set.
	 *
	 * @param deviceNameChange	the device name change value, written as
	 * 	                        UTF8S deviceName.
	 * @throws GattException when codes has been declined:
	 *     0x01 - comprising streaming values for sensors on/off 	disabled
	 */
	public void setDeviceNameChange(String deviceNameChange) throws GattException;
}
