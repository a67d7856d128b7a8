package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteResults;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The server handles the reading of results characteristic. If the server
 * receives a read results characteristic request while SCD is not in the STE
 * mode, then the read fail will be returned with an error
 * “Write Request Not Permitted”.
 * The data such as battery and acceleration needs to be read first and accordingly updated both
 * as a separate characteristic and a part of this read operation.
 *
 */
@ProviderType
public interface SteResultsCharacteristic extends GattCharacteristic {

	/**
	 * UUID for STE Results characteristic.
	 * An unique 128-bit UUID that specifies the type of the STE Results
	 * as custom proprietary characteristic used in the short-term experiment service.
	 */
	public static final String UUID = "02A65821-1002-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. Per the type comment, a read while the SCD is not in STE mode fails
	 * with an error, which reaches callers as a GattException from getResults.
	 */
	String ASSIGNED_NAME = "STE Results Characteristic";



	/**
	 * Method for reading results.
	 * @return SteResults
	 * @throws GattException in case of error
	 */
	SteResults getResults() throws GattException;
}
