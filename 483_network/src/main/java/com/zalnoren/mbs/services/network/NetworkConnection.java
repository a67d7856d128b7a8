package com.zalnoren.mbs.services.network;

import java.util.Dictionary;

/**
 * This interface represents a single network connection. This a way to connect a network adapter to a network. A single network
 * adapter might have multiple connections to different networks but it also might have only a single default connection. From
 * each network adapter you can retrieve a list of all associated with it connections by using the method
 * <code>NetworkAdapter#getConnections()</code>. Each NetworkConnection instance is associated with a single NetworkAdapter
 * 
 */
public interface NetworkConnection {

	/**
	 * Constant representing IP connection type.
	 */
	public static final int TYPE_IP_CONNECTION = 0;

	/**
	 * Constant representing PPP connection type.
	 */
	public static final int TYPE_PPP_CONNECTION = 1;

	/**
	 * Constant representing Host name property name. This is of <code>String</code> type.
	 */
	public static final String PROPERTY_HOST_NAME = "Hostname"; //$NON-NLS-1$

	/**
	 * Constant representing IP property name. This is of <code>String</code> type.
	 */
	public static final String PROPERTY_IP = "IP"; //$NON-NLS-1$

	/**
	 * This property defines the subnet mask used in this connection.
	 */
	public static final String PROPERTY_SUBNET_MASK = "SubnetMask"; //$NON-NLS-1$

	/**
	 * This property defines the gateway used in this connection.
	 */
	public static final String PROPERTY_GATEWAY = "Gateway"; //$NON-NLS-1$

	/**
	 * Constant representing DNS servers addresses property name. This is of <code>String</code> type.
	 */
	public static final String PROPERTY_DNS_SERVERS = "DNSServers"; //$NON-NLS-1$

	/**
	 * Constant representing DHCP mode property name. This is of <code>String</code> type.
	 */
	public static final String PROPERTY_DHCP_MODE = "DHCP_mode"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_MAC_ADDRESS = "MACaddress"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_ENABLED = "Enabled"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_CONNECTED = "Connected"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_BIT_RATE = "BitRate"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_CONNECTION_UPTIME = "ConnectionUptime"; //$NON-NLS-1$

	/**
	 * This constant is used internally and it is not recommended to use it directly.
	 */
	public static final String PROPERTY_CONNECTION_ERROR = "ConnectionError"; //$NON-NLS-1$

	/**
	 * Returns the connection type
	 * 
	 * @return one of {@link #TYPE_IP_CONNECTION} or {@link #TYPE_PPP_CONNECTION}
	 */
	public int getConnectionType();

	/**
	 * Enables the network connection
	 */
	public void enable();

	/**
	 * Disable the network connection
	 */
	public void disable();

	/**
	 * Returns <code>true</code> if this network connection is in enabled state, otherwise <code>false</code>
	 * 
	 * @return boolean denoting if the connection is enabled
	 */
	public boolean isEnabled();

	/**
	 * Indicated whether the network connecting is connected to the WAN/LAN.
	 * 
	 * @return <code>true</code> if this network connection is connected, otherwise <code>false</code>
	 */
	public boolean isConnected();

	/**
	 * Returns a Dictionary with the status properties of this connection. These properties might include
	 * {@link NetworkConnection#PROPERTY_DHCP_MODE}, {@link NetworkConnection#PROPERTY_HOST_NAME},
	 * {@link NetworkConnection#PROPERTY_IP}, {@link #PROPERTY_DNS_SERVERS}, {@link NetworkConnection#PROPERTY_MAC_ADDRESS},
	 * {@link #PROPERTY_SUBNET_MASK}, etc.
	 * 
	 * @return the current status of the connection as Dictionary object
	 */
	public Dictionary getCurrentStatus();

	/**
	 * Sets network connection properties. Some properties can be unwritable.
	 * 
	 * @param props
	 *            Is the Dictionary containing properties' names and their new values as pairs.
	 * @throws Exception
	 *            if an error occurred while trying to update the properties
	 * @see NetworkConnection#getAllWritableProperties()
	 */
	public void setProperties(Dictionary props) throws Exception;

	/**
	 * Returns the list of the supported properties for the network connection initiated by this adapter
	 * 
	 * @return the list of the supported properties for your connection object by it's adapter or empty list.
	 */
	public String[] getAllSupportedProperties();

	/**
	 * Returns the list of the modifiable properties.
	 * 
	 * @return the list of the modifiable properties, or empty array in case of no properties are modifiable.
	 */
	public String[] getAllWritableProperties();
}
