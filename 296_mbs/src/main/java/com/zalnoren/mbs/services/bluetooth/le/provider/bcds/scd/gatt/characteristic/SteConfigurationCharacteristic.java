package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteConfiguration;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to configure the
 * short term experiment. During the whole experiment, the normal operation shall be disabled.
 *
 */
@ProviderType
public interface SteConfigurationCharacteristic extends GattCharacteristic {

	/**
	 * UUID for STE Configuration characteristics.
	 * An unique 128-bit UUID that specifies the type of the STE Configuration
	 * as custom proprietary characteristic used in the short-term experiment service.
	 */
	public static final String UUID = "02A65821-1001-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. Per the type comment, normal operation is disabled for the whole
	 * experiment once it is configured.
	 */
	String ASSIGNED_NAME = "STE Configuration Characteristic";

	/**
	 * Method for getting configuration.
	 * @return SteConfiguration
	 * @throws GattException in case of error
	 */
	SteConfiguration getConfiguration() throws GattException;

	/**
	 * Method for setting configuration.
	 * @param configuration configuration to set
	 * @throws GattException in case of error
	 */
	void setConfiguration(SteConfiguration configuration) throws GattException;
}
