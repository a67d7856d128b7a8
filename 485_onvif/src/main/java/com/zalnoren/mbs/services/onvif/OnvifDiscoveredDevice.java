package com.zalnoren.mbs.services.onvif;

import org.osgi.annotation.versioning.ProviderType;

/**
 * MetaData of a device, which has not been verified
 */
@ProviderType
public interface OnvifDiscoveredDevice {

	/**
	 * Gets the device's Universal Resource Name. This name is unique.
	 *
	 * @return the URN of the service, to which this message refers; not <code>null</code>
	 */
	String getUrn();

	/**
	 * The MAC address retrieved from URN.
	 *
	 * @return the MAC address of the device
	 */
	String getMac();

	/**
	 * Gets the device address as URL in this domain. Examples <br/>
	 * http://192.168.0.94/onvif/device_service <br/>
	 * http://localhost:8080/onvif/device_service.
	 *
	 * @return the device address or null.
	 */
	String getAddress();

	/**
	 * Returns ONVIF type of device.
	 *
	 * @return type of device.
	 */
	String getType();

	/**
	 * Gets the scope value of the device.
	 *
	 * @return identifier of the scope.
	 */
	String getScopeName();

	/**
	 * Gets the scope value of the device.
	 *
	 * @return identifier of the scope.
	 */
	String getScopeHardware();

	/**
	 * Gets the scope value of the device.
	 *
	 * @return identifier of the scope.
	 */
	String getScopeProfile();

}
