/*
 * Maps network interface settings between three shapes, with NetworkInterfaceDTO in the middle:
 * status dictionaries read from a NetworkAdapter's connections, property dictionaries built for a
 * connection, and the NetworkInterface service model. Reading an adapter copies each connection's
 * status entries into one DTO and derives the IP and DNS auto flags from the "DHCP_mode" and user
 * DNS entries. Building properties uses the same status key names and adds address fields only in
 * static mode. The two NetworkInterface conversions mirror each other, skipping address fields
 * when IP auto configuration is on and DNS when DNS auto configuration is on. All methods are
 * static, share no state and return a newly built object.
 */
package com.hg.osgi.fwk.services.rest.network.impl;

import com.hg.osgi.fwk.rest.network.dto.NetworkInterfaceDTO;
import com.hg.osgi.fwk.services.network.NetworkInterface;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Converter which converts information about network interfaces between NetworkAdapter/NetworkConnection, NetworkInterface
 * and NetworkInterfaceDTO.
 *
 */
public class NetworkInformationConverter {

	/**
	 * Values of the "DHCP_mode" status entry; only DHCP_AUTO counts as automatic in setDhcp and
	 * setDNSAuto, so any other value, including a missing one, reads as static.
	 */
	public static final String DHCP_STATIC = "0";
	public static final String DHCP_AUTO = "1";
	public static final String PROPERTY_USERDNS_SERVERS = "UserDNSServers";

	/**
	 * The class holds only static members, so nothing needs to construct it.
	 */
	private NetworkInformationConverter() {

	}

	/**
	 * Convert information from NetworkAdapter which can contain various number of NetworkConnections to DTO object compatible with front end UI
	 * 
	 * @param adapter network adapter to convert
	 * @return DTO object filled from the adapter and its connections.
	 */
	public static NetworkInterfaceDTO convertNetworkAdapterToNetworkInterfaceDTO(
			NetworkAdapter adapter) {
		NetworkInterfaceDTO networkInterfaceDTO = new NetworkInterfaceDTO();
		if (adapter.getConnections() != null) {
			List<?> connections = new ArrayList<>(adapter.getConnections());
			// Every connection writes the same DTO fields, so with several connections the last
			// one wins; e.g. connections with IPs A then B leave the DTO holding B, and a missing
			// entry in a later status overwrites an earlier value with null.
			for (Object connection : connections) {
				NetworkConnection networkConnection = (NetworkConnection) connection;
				Dictionary<?, ?> currentStatus = networkConnection
						.getCurrentStatus();

				setDhcp(networkInterfaceDTO,
						(String) currentStatus.get("DHCP_mode"));
				// DNS is automatic only when DHCP is auto and no user DNS is present; e.g.
				// DHCP_mode "1" with UserDNSServers set gives false.
				setDNSAuto(networkInterfaceDTO,
						(String) currentStatus.get(PROPERTY_USERDNS_SERVERS),
						(String) currentStatus.get("DHCP_mode"));

				// The DTO's alternate DNS comes from the user DNS entry, while its DNS server
				// comes from the DNSServers entry.
				networkInterfaceDTO
						.setAlternateDns((String) currentStatus
								.get(PROPERTY_USERDNS_SERVERS));

				networkInterfaceDTO.setDnsServer((String) currentStatus
						.get("DNSServers"));

				networkInterfaceDTO.setIpAddress((String) currentStatus
						.get("IP"));

				networkInterfaceDTO.setDefaultGateway((String) currentStatus
						.get("Gateway"));

				networkInterfaceDTO.setSubnetMask((String) currentStatus
						.get("SubnetMask"));
			}
		}

		// Set after the loop from adapter-level data, so name and MAC are filled even when the
		// adapter has no connections.
		networkInterfaceDTO.setServerMACAddress((String) adapter
				.getAdapterProperties().get("MACaddress"));

		networkInterfaceDTO.setName(adapter.getName());

		return networkInterfaceDTO;
	}

	private static void setDhcp(NetworkInterfaceDTO networkInterfaceDTO,
			String dhcpMode) {
		boolean ipAutoConfiguration = false;
		// The null check makes a missing mode yield false instead of throwing.
		if (dhcpMode != null && dhcpMode.equals(DHCP_AUTO)) {
			ipAutoConfiguration = true;
		}

		networkInterfaceDTO.setIpAutoConfiguration(ipAutoConfiguration);
	}

	private static void setDNSAuto(NetworkInterfaceDTO networkInterfaceDTO,
			String userDNS, String dhcpMode) {
		boolean dnsAuto = false;
		if (userDNS == null && DHCP_AUTO.equals(dhcpMode)) {
			dnsAuto = true;
		}

		networkInterfaceDTO.setDnsAutoConfiguration(dnsAuto);
	}

	/**
	 * Converting information from Web UI (DTO object) to Properties compatible for writing into NetworkConnection object. Plus it will add alternate
	 * DNS.
	 * 
	 * @param networkInterfaceDTO
	 * @return DTO object transformed into Properties object.
	 */
	public static Dictionary<String, Object> convertNetworkInterfaceDTOToProperties(
			NetworkInterfaceDTO networkInterfaceDTO) {
		Dictionary<String, Object> properties = new Hashtable<>();

		// In auto mode only the mode is written; IP, gateway and mask are left out, whatever the
		// DTO holds.
		if (networkInterfaceDTO.isIpAutoConfiguration()) {
			properties.put("DHCP_mode", DHCP_AUTO);
		} else {
			properties.put("DHCP_mode", DHCP_STATIC);

			// Hashtable rejects null values, so each address field is added only when present.
			if (networkInterfaceDTO.getIpAddress() != null) {
				properties.put("IP", networkInterfaceDTO.getIpAddress());
			}

			if (networkInterfaceDTO.getDefaultGateway() != null) {
				properties.put("Gateway", networkInterfaceDTO.getDefaultGateway());
			}

			if (networkInterfaceDTO.getSubnetMask() != null) {
				properties.put("SubnetMask", networkInterfaceDTO.getSubnetMask());
			}
		}

		// Null becomes an empty string so the "DNSServers" entry is always present and never null;
		// the DTO's alternate DNS is written under this key, not under UserDNSServers.
		String alternateDnsProperty = networkInterfaceDTO.getAlternateDns();
		alternateDnsProperty = (alternateDnsProperty != null && !alternateDnsProperty
				.isEmpty()) ? alternateDnsProperty : "";
		properties.put("DNSServers", alternateDnsProperty);

		return properties;
	}

	/**
	 * Convert single @com.hg.osgi.fwk.services.network.NetworkInterface to @com.hg.osgi.fwk.rest.network.dto.NetworkInterfaceDTO .
	 * 
	 * @param offlineNetworkInterface Data transfer object representation for OSGi services data layer.
	 * @return DTO object for REST API layer.
	 */
	public static NetworkInterfaceDTO convertNetworkInterfaceToNetworkInterfaceDTO(
			NetworkInterface offlineNetworkInterface) {

		NetworkInterfaceDTO networkInterfaceDTO = new NetworkInterfaceDTO();
		networkInterfaceDTO.setName(offlineNetworkInterface.getName());
		networkInterfaceDTO.setServerMACAddress(offlineNetworkInterface
				.getServerMACAddress());
		networkInterfaceDTO.setIpAutoConfiguration(offlineNetworkInterface
				.isIpAutoConfiguration());
		// Address fields are copied only for static configuration; in auto mode they stay at the
		// new DTO's defaults.
		if (!networkInterfaceDTO.isIpAutoConfiguration()) {
			networkInterfaceDTO.setIpAddress(offlineNetworkInterface
					.getIpAddress());
			networkInterfaceDTO.setSubnetMask(offlineNetworkInterface
					.getSubnetMask());
			networkInterfaceDTO.setDefaultGateway(offlineNetworkInterface
					.getDefaultGateway());
		}
		networkInterfaceDTO.setDnsAutoConfiguration(offlineNetworkInterface
				.isDnsAutoConfiguration());
		// Likewise, the user DNS becomes the alternate DNS only when DNS auto configuration is
		// off.
		if (!networkInterfaceDTO.isDnsAutoConfiguration()) {
			networkInterfaceDTO.setAlternateDns(offlineNetworkInterface
					.getUserDns());
		}
		return networkInterfaceDTO;
	}

	/**
	 * Convert single @com.hg.osgi.fwk.rest.network.dto.NetworkInterfaceDTO to @com.hg.osgi.fwk.services.network.NetworkInterface .
	 * 
	 * 
	 * @param networkInterfaceDTO Data transfer object representation for REST API layer.
	 * @return network interface for OSGi services data layer.
	 */
	public static NetworkInterface convertNetworkInterfaceDTOToNetworkInterface(
			NetworkInterfaceDTO networkInterfaceDTO) {
		NetworkInterface networkInterface = new NetworkInterface();

		networkInterface.setName(networkInterfaceDTO.getName());
		networkInterface.setIpAutoConfiguration(networkInterfaceDTO
				.isIpAutoConfiguration());
		if (!networkInterface.isIpAutoConfiguration()) {
			
			networkInterface.setIpAddress(networkInterfaceDTO.getIpAddress());
			networkInterface
					.setSubnetMask(networkInterfaceDTO.getSubnetMask());
			networkInterface.setDefaultGateway(networkInterfaceDTO
					.getDefaultGateway());
		}
		networkInterface.setDnsAutoConfiguration(networkInterfaceDTO
				.isDnsAutoConfiguration());
		// An empty alternate DNS is skipped too, so an empty string never reaches setUserDns and
		// the user DNS keeps its default.
		if (!networkInterface.isDnsAutoConfiguration()
				&& networkInterfaceDTO.getAlternateDns() != null
				&& !networkInterfaceDTO.getAlternateDns().isEmpty()) {
			networkInterface.setUserDns(networkInterfaceDTO.getAlternateDns());
		}
		return networkInterface;
	}

}
