package com.hg.osgi.fwk.services.remoteaccess;

import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;

/**
 * Service that manages remote access to the gateway through a tunnel: its configuration, the
 * host name it is reached at, and the WAN state.
 */
public interface RemoteAccessConfigurationService {

	/**
	 * @return the configuration (created with the defaults on first read), or null when it cannot
	 *         be read
	 */
	RemoteAccessConfiguration readRemoteAccessConfiguration();

	/**
	 * Validates and applies a new configuration: writes the tunnel's file, restarts or stops the
	 * tunnel, and stores it.
	 *
	 * @param configuration the new configuration
	 * @throws RemoteAccessConfigurationException when it is invalid or cannot be applied
	 */
	void updateRemoteAccessConfiguration(RemoteAccessConfiguration configuration)
			throws RemoteAccessConfigurationException;

	/**
	 * @return the host name of the tunnel ("serial.domain", lower case)
	 */
	String buildRemoteHostName();

	/**
	 * @return whether the WAN is up
	 */
	boolean isWanUp();

	/**
	 * @return the heartbeat message ("serial:OK")
	 */
	String getHeartbeatMessage();
}
