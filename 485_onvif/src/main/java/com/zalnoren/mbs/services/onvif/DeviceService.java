package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.FirmwareUpgradeInfo;
import com.zalnoren.mbs.services.onvif.data.HostnameInformation;
import com.zalnoren.mbs.services.onvif.data.NTPSettings;
import com.zalnoren.mbs.services.onvif.data.NetworkHost;
import com.zalnoren.mbs.services.onvif.data.NetworkProtocol;
import com.zalnoren.mbs.services.onvif.data.Service;
import com.zalnoren.mbs.services.onvif.data.User;

import java.util.Collection;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ONVIF Device Management Service.
 */
@ProviderType
public interface DeviceService extends OnvifService {

	/**
	 * Gets the ONVIF specific time representation for the device.
	 *
	 * @return The current UTC time value of the device in milliseconds.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	long getSystemDateAndTime() throws OnvifException;

	/**
	 * Sets the ONVIF specific time for the device.
	 *
	 * @param daylightSaving
	 *            Indicates if time zone is set to use daylight saving time.
	 * @param manualDateTime
	 *            Indicates if time is setup manually. Otherwise time is automatically set by NTP or other external
	 *            time settings.
	 * @param timeZone
	 *            String representing time zone, e.g. "GMT+4:00". Omitted if parameter <code>manualDateTime</code> is
	 *            <code>false</code>.
	 * @param utcDateTime
	 *            The time in milliseconds to be set. Omitted if parameter <code>manualDateTime</code> is
	 *            <code>false</code>.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setSystemDateAndTime(boolean daylightSaving, boolean manualDateTime, String timeZone, long utcDateTime)
			throws OnvifException;

	/**
	 * Gets the configuration of the NTP settings.
	 *
	 * @return The NTP settings.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	NTPSettings getNTPSettings() throws OnvifException;

	/**
	 * Sets the configuration of the NTP settings.
	 *
	 * @param fromDhcp
	 *            Indicates whether the NTP settings should be obtained from DHCP settings.
	 * @param hosts
	 *            List of IP addresses or domain names of NTP servers.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setNTP(boolean fromDhcp, NetworkHost... hosts) throws OnvifException;

	/**
	 * Gets the network protocols configured by the device.
	 *
	 * @return Network protocols defined for the device.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	Collection<NetworkProtocol> getNetworkProtocols() throws OnvifException;

	/**
	 * Gets the capabilities defined by the device.
	 *
	 * @return The list of capabilities.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	Capabilities getCapabilities() throws OnvifException;

	/**
	 * Gets the host name information defined for the device.
	 *
	 * @return The host name settings defined for the device.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	HostnameInformation getHostnameInformation() throws OnvifException;

	/**
	 * Sets the host name for the device.
	 *
	 * @param hostname
	 *            The host name.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setHostname(String hostname) throws OnvifException;

	/**
	 * Gets a list of users in the device, including the user name and user level for each user.
	 *
	 * @return The list of users for the device.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	Collection<User> getUsers() throws OnvifException;

	/**
	 * Performs system reboot of the device.
	 *
	 * @return the response message (HTTP-Status Code) from the device
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	String systemReboot() throws OnvifException;

	/**
	 * Performs a soft-reset of the device settings to the factory default settings. For example, the default network
	 * settings, media profiles, and service settings should be restored. During the reset, the device should be
	 * disconnected from the network (stop announcing its discovery etc.).
	 *
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void systemFactoryDefaultSoft() throws OnvifException;

	/**
	 * Performs a hard-reset of the device settings to the factory default settings. For example, the default network
	 * settings, media profiles, and service settings should be restored. During the reset, the device should be
	 * disconnected from the network (stop announcing its discovery etc.).
	 *
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void systemFactoryDefaultHard() throws OnvifException;

	/**
	 * This operation prepares the device for a firmware upgrade and gives information about how to upload new firmware
	 * to the given device's upgrade server.
	 *
	 * @return the information necessary for the firmware upgrade of the given device.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	FirmwareUpgradeInfo startFirmwareUpgrade() throws OnvifException;

	/**
	 * This is a generic operation for sending vendor or device specific commands to the device, which does not have a
	 * corresponding element defined in the interfaces.
	 *
	 * @param auxiliaryCommand
	 *            An auxiliary command supported by the device.
	 * @return the response to the auxiliary command.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	String sendAuxiliaryCommand(String auxiliaryCommand) throws OnvifException;

	/**
	 *
	 * @return The list of services available on the device
	 */
	List<Service> getServices() throws OnvifException;
}
