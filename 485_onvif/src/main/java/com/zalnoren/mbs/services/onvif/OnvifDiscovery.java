package com.zalnoren.mbs.services.onvif;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ONVIF mechanism for device discovery.
 */
@ProviderType
public interface OnvifDiscovery {

	/**
	 * Is the discovery currently running
	 *
	 * @return discovery status
	 */
	boolean isDiscovering();

	/**
	 * Stops discovering
	 */
	void stopDiscovery();

	/**
	 * Starts discovery and sends a notification of discovered devices and devices which became offline. Stop the
	 * discovery after the timeout exceeded.
	 *
	 * @param timeout
	 *            period of time in seconds after which the discovery will be stopped. Values are less or equal to 0
	 *            specify infinite period of time.
	 *
	 */
	void startDiscovery(long timeout) throws OnvifException;

	/**
	 * Provides access to all discovered devices with URI Scheme http://, https://. If it's in the background the
	 * discovery is running it provides access to the online devices, else it provides access to the last detected
	 * devices.
	 *
	 * @return all discovered devices
	 */
	List<OnvifDiscoveredDevice> getDiscoveredDevices();

	/**
	 * This method will clean the discovered devices .
	 */
	void cleanDiscoveredDevices();
}
