package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Describes a device's host name and whether DHCP supplied it.
 */
@ProviderType
public interface HostnameInformation {
	/**
	 * Indicates whether or not the name is obtained from DHCP.
	 *
	 * @return 'True' indicate retrieval from DHCP.
	 */
	boolean isFromDHCP();

	/**
	 * Returns the name (DNS labels). The name is specified as DNS label according to
	 * RFC 1123 and RFC 1035 and any name of a device (FQDN - fully qualified domain
	 * name) will comply with that.
	 *
	 * @return the name
	 */
	String getName();
}
