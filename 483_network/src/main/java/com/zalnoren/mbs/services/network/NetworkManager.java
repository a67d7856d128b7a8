package com.zalnoren.mbs.services.network;

/**
 * This class is used for retrieving the available network adapters in the system.
 * <p>
 * It is recommended to use the method {@link #getNetworkAdapters()} to retrieve all network adapters and then search corresponding
 * to your network parameters adapter by adapter's name or by any other adapter or adapter's connection property
 * </p>
 * <p>
 * A basic supporting infrastructure for implementers of network adapter providers is provided in the package
 * <code>com.zalnoren.mbs.services.network.utils</code>, with the classes <code>BaseNetworkAdapter</code> and
 * <code>BaseNetworkConnection</code>.
 * </p>
 * 
 */
public interface NetworkManager {

	/**
	 * Returns the list of the available network adapters.
	 * 
	 * @return the list of the available network adapters
	 */
	public NetworkAdapter[] getNetworkAdapters();

}
