package com.zalnoren.mbs.services.onvif;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ONVIF devices which should be known.
 */
@ProviderType
public interface OnvifFactory {

	/**
	 * Retrieves or creates an {@link OnvifDevice}. It is recommended to check the devices already added with the
	 * {@link #getAllDevices} method to avoid adding the same device twice.
	 *
	 * @param deviceAddress
	 *            the URI of the ONVIF device service, e.g. <code>http://192.168.0.92:8080/onvif/device_service</code>
	 *            or <code>https://192.168.0.93:8443/onvif/device_service</code>.
	 * @param username
	 *            ONVIF device specific.
	 * @param password
	 *            ONVIF device specific.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	OnvifDevice login(String deviceAddress, String username, String password) throws OnvifException;

	/**
	 * Retrieves or creates an {@link OnvifDevice}. It is recommended to check the devices already added with the
	 * {@link #getAllDevices} method to avoid adding the same device twice.
	 *
	 * @param username
	 *            ONVIF device specific.
	 * @param password
	 *            ONVIF device specific.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	OnvifDevice login(String username, String password) throws OnvifException;

	/**
	 * This method destroys all the {@link OnvifService}s of {@link OnvifDevice} and removes it from this
	 * {@link OnvifFactory}, thus all the references to this device's services should be dropped.<br/>
	 * This method destroys all the subservices and removes them from Service Registry and sets them to ultimate
	 * state(as if they never existed).
	 *
	 * @param id
	 *            ID of the device that needs to be logged-out.
	 */
	void logout(String id);


	/**
	 * @return exactly one device with the given id or <code>null</code> if there isn't any known device with such id
	 */
	OnvifDevice getDevice(String id);

	/**
	 * @return all Onvif devises without taking in account whether they are currently online or not.
	 */
	Collection<OnvifDevice> getAllDevices();

}
