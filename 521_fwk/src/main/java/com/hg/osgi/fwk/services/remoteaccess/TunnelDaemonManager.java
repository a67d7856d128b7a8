package com.hg.osgi.fwk.services.remoteaccess;

import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;

/**
 * Starts and stops the tunnel daemon that gives remote access.
 */
public interface TunnelDaemonManager {

	/**
	 * (Re)starts the tunnel.
	 *
	 * @throws RemoteAccessConfigurationException when it cannot be started
	 */
	void startTunnel() throws RemoteAccessConfigurationException;

	/**
	 * Stops the tunnel.
	 *
	 * @throws RemoteAccessConfigurationException when it cannot be stopped
	 */
	void stopTunnel() throws RemoteAccessConfigurationException;
}
