package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.SelfTestResult;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Self Test Result Characteristic provides the client with the sensor self test result.
 */
@ProviderType
public interface SelfTestResultCharacteristic extends GattCharacteristic {
	/**
	 * Short UUID of the self test result characteristic. It has no descriptor getter, so the
	 * result is available only by reading.
	 */
	final static String UUID = "7506";
	/**
	 * Display name paired with UUID 7506.
	 */
	final static String ASSIGNED_NAME = "Self Test Result Characteristic";

	/**
	 * Returns the read value of Self Test Result Characteristic.
	 * @return  SelfTestResult   a member of SelfTestResult which consist following members:
	 *                              SINT16 OrthosensorVar4,
	 *                              SINT16 OrthosensorVar5,
	 *                              SINT16 OrthosensorVarbase,
	 *                              UINT8 SDStatus
	 * @throws GattException when codes has been declined:
	 *     0x05 - comprising streaming values for sensors on/off 	disabled
	 *     0x06 - comprising streaming values for stream modes 		disabled
	 *     0x07 - comprising streaming values for event modes 		disabled
	 *     0x08 - comprising streaming values for sampling rate		disabled.
	 */
	public SelfTestResult getSelfTestResult() throws GattException;

}
