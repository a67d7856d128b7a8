package com.zalnoren.mbs.services.onvif.data;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * NTP server settings of a device, taken either from DHCP or from manual configuration.
 */
@ProviderType
public interface NTPSettings {
	/**
	 * Indicates whether or not DNS addresses are obtained from DCHP
	 *
	 * @return True indicate that DNS addresses are retrieved from DHCP
	 */
	boolean isFromDHCP();

	/**
	 * Returns IPv4 and IPv6 addresses retrieved from DHCP.
	 *
	 * @return IPv4 and IPv6 Addresses from DHCP
	 */
	List<NetworkHost> getNTPFromDHCP();

	/**
	 * Returns manually configured IPv4 and IPv6 addresses.
	 *
	 * @return Manual IPv4 and IPv6 addresses.
	 */
	List<NetworkHost> getNTPManual();
}
