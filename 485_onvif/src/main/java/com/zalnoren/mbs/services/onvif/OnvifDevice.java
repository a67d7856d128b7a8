package com.zalnoren.mbs.services.onvif;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An ONVIF device.
 */
@ProviderType
public interface OnvifDevice {

	/**
	 * Gets ONVIF device's unique identifier.
	 *
	 * @return The unique identifier of ONVIF device.
	 */
	String getID();

	/**
	 * Gets ONVIF device address as URL.
	 *
	 * @return the URL of ONVIF device.
	 **/
	String getAddress();

	/**
	 * Sets new username, password and address to this {@link OnvifDevice}. Deletes subservices from the cash and send
	 * delete notifications. Refreshes the list in the background thread and provides access to the services. Sends new
	 * available notification.
	 *
	 * @param newAddress
	 *            the new Onvif address
	 * @param username
	 *            the new username
	 * @param password
	 *            the new password
	 * @throws OnvifException
	 *             when something goes wrong
	 */
	void update(String username, String password, String newAddress) throws OnvifException;

	/**
	 * Sets new username, password to this {@link OnvifDevice}. Deletes subservices from the cash and send delete
	 * notifications. Refreshes the list in the background thread and provides access to the services. Sends new
	 * available notification.
	 *
	 * @param username
	 *            the new username
	 * @param password
	 *            the new password
	 * @throws OnvifException
	 *             when something goes wrong
	 */
	void update(String username, String password) throws OnvifException;

	/**
	 * Sets new address to this {@link OnvifDevice}. Deletes subservices from the cash and send delete notifications.
	 * Refreshes the list in the background thread and provides access to the services. Sends new available
	 * notification.
	 *
	 * @param newAddress
	 *            the new Onvif address
	 * @throws OnvifException
	 *             when something goes wrong
	 */
	void update(String newAddress) throws OnvifException;

	/**
	 * Returns collection of all available services for this device.
	 *
	 * @return collection of all available services for this device.
	 */
	Collection<OnvifService> getServices();

	/**
	 * Gets proxy for the service; it is type-safe, i.e. the parameter is being cast to the desired class.
	 *
	 * @param <C>
	 *            class implementing {@link OnvifService}.
	 * @param serviceClass
	 *            the class of the requested service.
	 * @return class implementing the service or <code>null</code> if this {@link OnvifDevice} doesn't support it.
	 * @throws OnvifException
	 *             any error during the creation of the service.
	 */
	<C extends OnvifService> C getService(Class<C> serviceClass) throws OnvifException;

	/**
	 * Is disposed.
	 *
	 * @return is disposed.
	 */
	boolean isDisposed();

	/**
	 * Gets manufacturer of the ONVIF device.
	 *
	 * @return device manufacturer.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getManufacturer();

	/**
	 * Gets model of the ONVIF device.
	 *
	 * @return device model.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getModel();

	/**
	 * Gets firmware version of the ONVIF device.
	 *
	 * @return device firmware version.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getFirmwareVersion();

	/**
	 * Gets serial number of the ONVIF device.
	 *
	 * @return device serial number.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getSerialNumber();

	/**
	 * Gets hardware identifier of the ONVIF device.
	 *
	 * @return device hardware identifier.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getHardwareId();

	/**
	 * Gets MAC address of the ONVIF device.
	 * <p>
	 * The MAC address is presented in 12 number and letters: for example 0050c2a158d <br>
	 * Access to MAC address may be not granted in the administrator role. <br>
	 * Therefore it may be null.
	 *
	 * @return MAC address of the device.
	 * @throws IllegalStateException
	 *             if the device is disposed or if it is working in discovery mode.
	 */
	String getMacAddress();

}
