package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.InertialData;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Inertial Data provides the client with the inertial processed sensor data
 */
@ProviderType
public interface InertialDataCharacteristic extends GattCharacteristic {
	/**
	 * Short UUID of the inertial data characteristic. Values can also arrive through the
	 * descriptor returned below.
	 */
	final static String UUID = "7502";
	/**
	 * Display name paired with UUID 7502.
	 */
	final static String ASSIGNED_NAME = "Inertial Data Characteristic";

	/**
	 * Returns the read value of Inertial Data Characteristic.
	 * @return  InertialData   a member of InertialData which consist following members:
	 *                              UINT8 InertialCounter,
	 *                              UINT32 Timestamp,
	 *                              FLOAT32 quaternionW,
	 *                              FLOAT32 quaternionV1,
	 *                              FLOAT32 quaternionV2,
	 *                              FLOAT32 quaternionV3,
	 *                              FLOAT32 rotationX,
	 *                              FLOAT32 rotationY,
	 *                              FLOAT32 rotationZ,
	 *                              FLOAT32 accelerationX,
	 *                              FLOAT32 accelerationY,
	 *                              FLOAT32 accelerationZ,
	 *                              FLOAT32 gravityX,
	 *                              FLOAT32 gravityY
	 *                              FLOAT32 gravityZ,
	 *                              FLOAT32 magnetometerX,
	 *                              FLOAT32 magnetometerY,
	 *                              FLOAT32 magnetometerZ,
	 *                              FLOAT32 euler - heading,
	 *                              FLOAT32 euler - pitch,
	 *                              FLOAT32 euler - roll,
	 *                              UINT32 event
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public InertialData getInertialData() throws GattException;


	/**
	 * Returns the client characteristic configuration descriptor of Inertial Data Characteristic.
	 * @return ClientCharacteristicConfigurationDescriptor the ccc descriptor.
	 */
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();

}
