package com.zalnoren.mbs.impl.services.network.configurator;

/**
 * Contain information for the update of a network configuration based on a trigger.
 */
public class NetUpdateInfo
{
	/**
	 * Bundles a configuration with the addresses that changed; both are required non-null, but an
	 * empty ips array is accepted.
	 */
	private final NetConfiguration configuration;
	private final String[] ips;
	private final boolean ipsAdded;
	
	/**
	 * Create a trigger for the update of a network configuration.
	 * 
	 * @param configuration is the target network configuration.
	 * @param ips is the affected IP address for the trigger.
	 * @param ipsAdded show if the update is for adding or removal of IP addresses.
	 */
	public NetUpdateInfo(NetConfiguration configuration, String[] ips, boolean ipsAdded)
	{
		if (configuration == null)
		{
			throw new IllegalArgumentException("The network configuration is null.");
		}
		if (ips == null)
		{
			throw new IllegalArgumentException("IP addresses are null.");
		}
		this.configuration = configuration;
		// Stored as given, not copied.
		this.ips = ips;
		this.ipsAdded = ipsAdded;
	}
	
	public NetConfiguration getConfiguration()
	{
		return configuration;
	}

	public String[] getIPs()
	{
		return ips;
	}

	public boolean isIPsAdded()
	{
		// True when the addresses were added, false when they were removed.
		return ipsAdded;
	}
	
}
