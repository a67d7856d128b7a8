package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SelfTest;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to read the results of a self-test.
 * This self-test shall be done immediately after the SCD enter STE mode. After reset, the normal
 * operation mode shall be started, therefore new self-test results shall be read each time
 * after SCD enter STE mode.
 *
 */
@ProviderType
public interface SelfTestResultsCharacteristic extends GattCharacteristic {

	/**
	 * UUID for Self- Test Results characteristic.
	 * An unique 128-bit UUID that specifies the type of the Self Test Results
	 * as custom proprietary characteristic used in the SCD Settings service.
	 */
	public static final String UUID = "02A65821-0002-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. Per the type comment, results are only meaningful after the SCD has
	 * entered STE mode, so they should be read again after each entry into that mode.
	 */
	String ASSIGNED_NAME = "Self-Test Results Characteristic";



	/**
	 * @return value which represents the results of the self-test.
	 * @throws GattException in case of error
	 */
	SelfTest getSelfTestResults() throws GattException;
}
