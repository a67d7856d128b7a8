package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This characteristic is used by the client to read the version
 * of the service interface. The client shall use this information
 * to identify if any SWVARs were used for development or
 * incompatible changes were used that would break backward compatibility.
 *
 */
@ProviderType
public interface InterfaceVersionCharacteristic extends GattCharacteristic {

	/**
	 * UUID for Interface Version characteristic.
	 * An unique 128-bit UUID that specifies the type of the Interface Version
	 * as custom proprietary characteristic used in the SCD Settings service.
	 */
	public static final String UUID = "02A65821-0001-1000-2000-B05CB05CB05C";

	/**
	 * An implicit constant. Per the documented format, version 1.4 reads as 14, and a minor
	 * version above 9 is written with letters, so the int cannot simply be split into decimal
	 * digits.
	 */
	String ASSIGNED_NAME = "Interface Version Characteristic";

	/**
	 * @return The current version of the interface represented by the Combined BC SCD service.
	 * The definition of the value is in format M.N.P with two decimal places.
	 * M - tp set the major version of the interface
	 * N - to set the minor version of the interface. If the minor version is higher
	 * than 9, it will be presented as letter-values eg. 9A, 9B.... for example 1.4 is 14
	 * P - to set the patch version
	 * @throws GattException in case of error
	 */
	int getInterfaceVersion() throws GattException;
}
