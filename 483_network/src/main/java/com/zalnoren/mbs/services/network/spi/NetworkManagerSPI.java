package com.zalnoren.mbs.services.network.spi;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.WLANAccessPoint;
import com.zalnoren.mbs.services.network.WLANAdapter;

/**
 * The methods of this class are used for registering or changing details for network adapters and connections in the network manager.
 * This class is intended only for implementers of the {@link NetworkAdapterProvider} class.
 *
 */
public interface NetworkManagerSPI {

	/**
	 * A new adapter is added. The adapter may appear as a result of physical addition or configuration change, such
	 * as bringing up a VPN connection or some other virtual tunnel (e.g. IPSec).
	 *
	 * @param adapter New network adapter object that represent an adapter that now is available in the system.
	 */
	public void networkAdapterAdded(NetworkAdapter adapter);

	/**
	 * An adapter is removed. The adapter must not be used after the call of this method.
	 *
	 * @param adapter the removed network adapter
	 */
	public void networkAdapterRemoved(NetworkAdapter adapter);

	/**
	 * Adapter changed from disabled to enabled state.
	 *
	 * @param adapter the adapter
	 */
	public void networkAdapterEnabled(NetworkAdapter adapter);

	/**
	 * Adapter is disabled.
	 *
	 * @param adapter the adapter
	 */
	public void networkAdapterDisabled(NetworkAdapter adapter);

	/**
	 * Adapter is now linked
	 *
	 * @param adapter the adapter
	 */
	public void networkAdapterLinked(NetworkAdapter adapter);

	/**
	 * Adapter is now unlinked
	 *
	 * @param adapter the adapter
	 */
	public void networkAdapterUnlinked(NetworkAdapter adapter);

	/**
	 * A list of access points is found during a scan.
	 *
	 * @param adapter the adapter
	 * @param accessPoints the accessPoints that are found.
	 */
	public void accessPointsFound(WLANAdapter adapter, WLANAccessPoint[] accessPoints);

	/**
	 * Signal for a single access point.
	 *
	 * @param adapter the adapter
	 * @param accessPoint the accessPoint for the signal
	 */
	public void accessPointSignal(WLANAdapter adapter, WLANAccessPoint accessPoint);

	/**
	 * Network connection is created.
	 *
	 * @param adapter the adapter
	 * @param connection see {@link NetworkConnection}.
	 */
	public void networkConnectionCreated(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection is destroyed.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is destroyed.
	 */
	public void networkConnectionDestroyed(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection is enabled.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is enabled.
	 */
	public void networkConnectionEnabled(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection is disabled.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is disabled.
	 */
	public void networkConnectionDisabled(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection is connected.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is connected.
	 */
	public void networkConnectionConnected(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection is disconnected.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is disconnected.
	 */
	public void networkConnectionDisconnected(NetworkAdapter adapter, NetworkConnection connection);

	/**
	 * Network connection status is changed.
	 *
	 * @param adapter the adapter
	 * @param connection the connection, which is changed.
	 */
	public void networkConnectionStatusChanged(NetworkAdapter adapter, NetworkConnection connection);

}
