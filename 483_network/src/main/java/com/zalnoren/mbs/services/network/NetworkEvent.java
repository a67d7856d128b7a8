package com.zalnoren.mbs.services.network;

import java.util.Dictionary;

import org.osgi.service.event.Event;

/**
 * This event class represents the events that might be generated through the Network service. An instance of this event normally
 * contains a topic, network adapter object associated with this event and additional properties. For the semantics of the fields,
 * see the corresponding topics and their documentation.
 * 
 */
public class NetworkEvent extends Event {

	/**
	 * Generated whenever new adapter appears in the system as a result of a physical addition or configuration change, such as
	 * bringing up a VPN connection or some other virtual tunnel (e.g. IPSec).
	 */
	public static final String NETWORK_ADAPTER_ADDED = "NetworkAdapter/Added";

	/**
	 * Generated when a network adapter has gone from the OSGi framework. An adapter may disappear because of a physical removal
	 * from the system or a configuration change, such as bringing down a VPN connection.
	 */
	public static final String NETWORK_ADAPTER_REMOVED = "NetworkAdapter/Removed";

	/**
	 * It is generated whenever a network adapter is enabled
	 */
	public static final String NETWORK_ADAPTER_ENABLED = "NetworkAdapter/Enabled";

	/**
	 * It is generated whenever a network adapter is disabled
	 */
	public static final String NETWORK_ADAPTER_DISABLED = "NetworkAdapter/Disabled";

	/**
	 * It is generated whenever a network adapter becomes linked. In case of WLAN this means that the adapter is connected to an
	 * access point, and in case of LAN it means that it has valid IP address
	 */
	public static final String NETWORK_ADAPTER_LINKED = "NetworkAdapter/Linked";

	/**
	 * This event is similar to the {@link #NETWORK_ADAPTER_LINKED} event, but it is generated when a network adapter becomes
	 * unlinked
	 */
	public static final String NETWORK_ADAPTER_UNLINKED = "NetworkAdapter/Unlinked";

	/**
	 * Generated when a list of access points is found during WLAN adapter's scan. The event will contain array of WLAN access
	 * points.
	 */
	public static final String NETWORK_ADAPTER_WLAN_AP_FOUND = "NetworkAdapter/WLAN/Found";

	/**
	 * Generated when a single access point is found by WLAN adapter. For example, the current network did not appear in the
	 * previous scan but now it is detected.
	 */
	public static final String NETWORK_ADAPTER_WLAN_AP_SIGNAL = "NetworkAdapter/WLAN/Signal";

	/**
	 * This topic is generated when a new <code>NetworkConnection</code> instance is created
	 * 
	 */
	public static final String NETWORK_CONNECTION_CREATED = "NetworkConnection/Created";

	/**
	 * Generated when an existing <code>NetworkConnection</code> goes from the platform. This may happen when a VPN disconnects
	 * and its network connection should disappear.
	 */
	public static final String NETWORK_CONNECTION_DESTROYED = "NetworkConnection/Destroyed";

	/**
	 * Generated when a <code>NetworkConnection</code> goes from the disabled to enabled state.
	 */
	public static final String NETWORK_CONNECTION_ENABLED = "NetworkConnection/Enabled";

	/**
	 * Generated when a <code>NetworkConnection</code> goes from the enabled to disabled state.
	 */
	public static final String NETWORK_CONNECTION_DISABLED = "NetworkConnection/Disabled";

	/**
	 * Generated when a <code>NetworkConnection</code> is successfully connected.
	 */
	public static final String NETWORK_CONNECTION_CONNECTED = "NetworkConnection/Connected";

	/**
	 * Generated when a <code>NetworkConnection</code> disconnects from the network.
	 */
	public static final String NETWORK_CONNECTION_DISCONNECTED = "NetworkConnection/Disconnected";

	/**
	 * Generated when a <code>NetworkConnection</code> changes its status, e.g. the IP address of an adapter is changed.
	 */
	public static final String NETWORK_CONNECTION_STATUS = "NetworkConnection/Status";
	/**
	 * Both references are fixed at construction and either may be null. Which one is meaningful
	 * depends on the topic: adapter topics carry the adapter, while connection topics also carry
	 * the connection.
	 */
	private final NetworkAdapter adapter;
	private final NetworkConnection connection;

	/**
	 * Creates an event
	 * 
	 * @param topic
	 *            one of the following: {@link #NETWORK_ADAPTER_ADDED}, {@link #NETWORK_ADAPTER_REMOVED},
	 *            {@link #NETWORK_ADAPTER_ENABLED}, {@link #NETWORK_ADAPTER_DISABLED}, {@link #NETWORK_ADAPTER_LINKED},
	 *            {@link #NETWORK_ADAPTER_UNLINKED}, {@link #NETWORK_ADAPTER_WLAN_AP_FOUND},
	 *            {@link #NETWORK_ADAPTER_WLAN_AP_SIGNAL}, {@link #NETWORK_CONNECTION_CREATED},
	 *            {@link #NETWORK_CONNECTION_DESTROYED}, {@link #NETWORK_CONNECTION_ENABLED}, {@link #NETWORK_CONNECTION_DISABLED},
	 *            {@link #NETWORK_CONNECTION_CONNECTED}, {@link #NETWORK_CONNECTION_DISCONNECTED},
	 *            {@link #NETWORK_CONNECTION_STATUS}
	 * @param props
	 *            the event properties
	 * @param adapter
	 *            the network adapter associated with the event
	 * @param connection
	 *            the network connection associated with the event
	 */
	public NetworkEvent(String topic, Dictionary props, NetworkAdapter adapter, NetworkConnection connection) {
		// The topic and properties go to the OSGi Event, so topic matching and property lookup
		// behave as for any other event. The adapter and connection are kept only on this subclass
		// and are not in the property map.
		super(topic, props);
		this.adapter = adapter;
		this.connection = connection;
	}

	/**
	 * Returns the network adapter instance corresponding to this event
	 * 
	 * @return the corresponding network adapter instance
	 */
	public NetworkAdapter getNetworkAdapter() {
		// Returns the reference passed to the constructor, which may be null.
		return this.adapter;
	}

	/**
	 * Returns the network connection instance corresponding to this event
	 * 
	 * @return the corresponding network connection instance
	 */
	public NetworkConnection getNetworkConnection() {
		// Returns the reference passed to the constructor. This is null for pure adapter topics
		// unless the sender supplied a connection.
		return this.connection;
	}

}
