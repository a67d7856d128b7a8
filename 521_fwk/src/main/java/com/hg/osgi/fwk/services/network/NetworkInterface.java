package com.hg.osgi.fwk.services.network;

/**
 * A network interface as the offline interfaces file describes it: its name, MAC address, IP
 * set-up (automatic, or address, subnet mask and gateway) and DNS set-up (automatic, or the user's
 * DNS servers, comma-separated).
 */
public class NetworkInterface {

	private String name;

	private String serverMACAddress;

	/**
	 * When true, the interface gets its address automatically, and ipAddress, subnetMask and
	 * defaultGateway only describe the static set-up.
	 */
	private boolean ipAutoConfiguration;

	private String ipAddress;

	private String subnetMask;

	private String defaultGateway;

	private boolean dnsAutoConfiguration;

	private String userDns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerMACAddress() {
		return serverMACAddress;
	}

	public void setServerMACAddress(String serverMACAddress) {
		this.serverMACAddress = serverMACAddress;
	}

	public boolean isIpAutoConfiguration() {
		return ipAutoConfiguration;
	}

	public void setIpAutoConfiguration(boolean ipAutoConfiguration) {
		this.ipAutoConfiguration = ipAutoConfiguration;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public boolean isDnsAutoConfiguration() {
		return dnsAutoConfiguration;
	}

	public void setDnsAutoConfiguration(boolean dnsAutoConfiguration) {
		this.dnsAutoConfiguration = dnsAutoConfiguration;
	}

	public String getUserDns() {
		return userDns;
	}

	public void setUserDns(String userDns) {
		this.userDns = userDns;
	}
}
