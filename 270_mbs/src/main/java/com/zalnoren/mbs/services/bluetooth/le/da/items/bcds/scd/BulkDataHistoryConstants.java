/*
 * Holds string constants for the SCD bulk data history: slash-separated namespace paths built by
 * appending segments to one shared root, plus bare key names for the device address, sensor axes
 * and header info fields.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Contains constants for the SCD bulk data history.
 * 
 */
@ProviderType
public interface BulkDataHistoryConstants {

	static final String		NAMESPACE						= "mbs/bluetooth/le/scd";

	static final String		DEVICE_ADDRESS_TOKEN			= "deviceAddress";

	/**
	 * Resolves to "mbs/bluetooth/le/scd/measurement"; the accelerometer and magnetometer
	 * namespaces below extend it, so changing NAMESPACE moves all of them.
	 */
	static final String		PERIODIC_MEASUREMENT_NAMESPACE	= NAMESPACE + "/measurement";

	static final String		PERIODIC_MEASUREMENT_LIGHT		= "light";

	static final String		PERIODIC_MEASUREMENT_TEMPERATURE= "temperature";

	static final String		PERIODIC_MEASUREMENT_ACCELEROMETER_NAMESPACE
															= PERIODIC_MEASUREMENT_NAMESPACE + "/acceleration";

	static final String		PERIODIC_MEASUREMENT_MAGNETOMETER_NAMESPACE
															= PERIODIC_MEASUREMENT_NAMESPACE + "/magneticFieldStrength";

	static final String		X_AXIS							= "xAxis";

	static final String		Y_AXIS							= "yAxis";

	static final String		Z_AXIS							= "zAxis";

	/**
	 * A sibling of the measurement namespace under the same root, giving
	 * "mbs/bluetooth/le/scd/headerInfo".
	 */
	static final String		INFO_NAMESPACE					= NAMESPACE + "/headerInfo";

	static final String		CONTAINER_VERSION				= "containerVersion";

	static final String		UNIX_TIMESTAMP					= "unixTimestamp";

	static final String		START_DELAY						= "startDelay";

	static final String		ACCELEROMETER_ODR				= "accelerometerODR";

	static final String		MAGNETOMETER_ODR				= "magnetometerODR";

	static final String		LIGHT_ODR						= "lightODR";

	static final String		TEMPERATURE_REFRESH_RATE		= "temperatureRefreshRate";

}
