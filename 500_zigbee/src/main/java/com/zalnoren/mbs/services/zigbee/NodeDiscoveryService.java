package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZigBee service that provides access to the discovered remote ZigBee nodes in the ZigBee network.
 * <p>
 * NOTE: This interface is not intended to be implemented by any client code.
 */
@ProviderType
public interface NodeDiscoveryService {

	/**
	 * Starts node discovery in the ZigBee network.
	 * 
	 * @throws ZigBeeException
	 *             If {@link #discoveryInProgress()} return true or there are not active
	 *             {@link com.zalnoren.mbs.services.zigbee.CoordinatorConnection} extensions.
	 */
	void discoverDevices() throws ZigBeeException;

	/**
	 * Returns the status of running discovery.
	 * 
	 * @return <code>true</code> if discovery is running, otherwise <code>false</code>.
	 */
	boolean discoveryInProgress();

	/**
	 * Returns all discovered devices.
	 * 
	 * @return An array with the discovered devices or <code>null</code> if no devices are discovered.
	 */
	ZigBeeDevice[] getDevices();

	/**
	 * Gets the discovered devices with matching network address.
	 * 
	 * @param networkAddress
	 *            The network address of the {@link com.zalnoren.mbs.services.zigbee.ZigBeeDevice}s to return.
	 * @return The devices with matching network address or <code>null</code> if no devices with the specified network
	 *         address are discovered.
	 */
	public ZigBeeDevice getDeviceByNetworkAddress(byte[] networkAddress);

	/**
	 * Gets the discovered devices with matching IEEE address.
	 * 
	 * @param IEEEAddress
	 *            The IEEE address (either a long or short address) of the {@link com.zalnoren.mbs.services.zigbee.ZigBeeDevice}s to return.
	 * @return The devices with matching network address or <code>null</code> if no devices with the specified network
	 *         address are discovered.
	 */
	public ZigBeeDevice getDeviceByIEEEAddress(byte[] IEEEAddress);

}
