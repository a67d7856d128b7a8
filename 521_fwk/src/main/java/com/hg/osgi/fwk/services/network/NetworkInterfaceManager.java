package com.hg.osgi.fwk.services.network;

import com.hg.osgi.fwk.services.network.exception.NetworkInterfaceException;

import java.util.Dictionary;
import java.util.List;

/**
 * Reads and writes the 'offline' network interfaces: the set-up the interfaces get when the
 * gateway starts them.
 */
public interface NetworkInterfaceManager {

	/**
	 * @return the offline network interfaces
	 * @throws NetworkInterfaceException when they cannot be read
	 */
	List<NetworkInterface> readOfflineInterfaces() throws NetworkInterfaceException;

	/**
	 * Writes the set-up of one offline interface.
	 *
	 * @param networkInterface the interface
	 * @throws NetworkInterfaceException when it cannot be written
	 */
	void writeOfflineInterface(NetworkInterface networkInterface) throws NetworkInterfaceException;

	/**
	 * Writes the set-up of one offline interface and announces the change with the given properties.
	 *
	 * @param networkInterface the interface
	 * @param properties the properties of the change event
	 * @throws NetworkInterfaceException when it cannot be written
	 */
	void writeOfflineInterface(NetworkInterface networkInterface, Dictionary<String, Object> properties)
			throws NetworkInterfaceException;
}
