package com.zalnoren.mbs.services.network;

import java.util.Dictionary;
import java.util.Vector;

/**
 * Represents a network adapter. A network adapter is any device that can be enabled/disabled and provides access to a WAN/LAN.
 * A instance of this interface can be retrieved using the <code>NetworkManager#getNetworkAdapters</code> method.
 * <p>
 * Each network adapter may have several associated network connections. A Network connection is an object that represents the
 * way a network adapter can be configured to connect to a WAN/LAN.
 * 
 */
public interface NetworkAdapter {

	/**
	 * The value for network type - LAN
	 */
	static final int NETWORK_TYPE_LAN = 0;

	/**
	 * The value for network type - WAN
	 */
	static final int NETWORK_TYPE_WAN = 1;

	/**
	 * The value for access type - Ethernet
	 */
	static final int ACCESS_TYPE_LAN_ETHERNET = 0;

	/**
	 * The value for access type - W-LAN
	 */
	static final int ACCESS_TYPE_LAN_WLAN = 1;

	/**
	 * The value for access type - DSL
	 */
	static final int ACCESS_TYPE_WAN_DSL = 2;

	/**
	 * The value for access type - POTS
	 */
	static final int ACCESS_TYPE_WAN_POTS = 3;

	/**
	 * The value for access type - Cable
	 */
	static final int ACCESS_TYPE_WAN_CABLE = 4;

	/**
	 * The value for access type - Ethernet
	 */
	static final int ACCESS_TYPE_WAN_ETHERNET = 5;

	/**
	 * Returns the network type, i.e. LAN or WAN
	 * 
	 * @return one of <code>NetworkAdapter.NETWORK_TYPE_LAN</code> or <code>NetworkAdapter.NETWORK_TYPE_WAN</code>
	 */
	public int getNetworkType();

	/**
	 * Returns the access type
	 * 
	 * @return one of {@link #ACCESS_TYPE_LAN_ETHERNET}, {@link #ACCESS_TYPE_LAN_WLAN}, {@link #ACCESS_TYPE_WAN_DSL},
	 *         {@link #ACCESS_TYPE_WAN_POTS}, {@link #ACCESS_TYPE_WAN_CABLE}, {@link #ACCESS_TYPE_WAN_ETHERNET}
	 */
	public int getAccessType();

	/**
	 * Returns the name of this network adapter. The name is an arbitrary unique string assigned to the network adapter,
	 * which may be used by various APIs to identify the various adapters.
	 * 
	 * @return the name of the adapter
	 */
	public String getName();

	/**
	 * Returns a list of all network connections associated with the adapter.
	 * 
	 * @return a list of network connections
	 */
	public Vector getConnections();

	/**
	 * Enables the adapter
	 */
	public void enable();

	/**
	 * Disables the adapter
	 */
	public void disable();

	/**
	 * Returns <code>true</code> if the <code>NetworkAdapter</code> is enabled, otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> if this <code>NetworkAdapter</code> services is enabled, otherwise <code>false</code>.
	 */
	public boolean isEnabled();

	/**
	 * Returns <code>true</code> if the <code>NetworkAdapter</code> is connected to the parent network, otherwise
	 * <code>false</code>.
	 * 
	 * @return <code>true</code> if the <code>NetworkAdapter</code> is connected to the parent service.
	 */
	public boolean isLinked();

	/**
	 * Returns <code>true</code> if this network adapter represents a loopback device.
	 * 
	 * @return indicator whether the destination is connected via loopback
	 */
	public boolean isLoopback();

	/**
	 * Returns <code>true</code> if this network adapter represents a virtual adapter device.
	 * 
	 * @return indicator whether this is virtual interface
	 */
	public boolean isVirtual();

	/**
	 * Returns an <code>Dictionary</code> with network adapter properties.
	 * 
	 * @return A <code>Dictionary</code> containing the properties of that adapter.
	 * 
	 */
	public Dictionary getAdapterProperties();

	/**
	 * Returns the array of supported by this adapter properties.
	 * 
	 * @return the list of the supported parameters by this adapter for the provide <code>getAccessType()</code>
	 */
	public String[] getAllSupportedProperties();

	/**
	 * Returns the array of writable properties.
	 * 
	 * @return the list of the modifiable properties by this adapter for the provide <code>getAccessType()</code> This
	 *         result should be subset of the <code>getAllSupportedProperties()</code>.
	 */
	public String[] getAllWritableProperties();

}
