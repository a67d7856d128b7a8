package com.hg.osgi.fwk.services.rest.remoteaccess;

import com.hg.osgi.fwk.rest.remoteaccess.dto.RemoteAccessConfigurationDTO;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;

/**
 * REST API to read and update the configuration of remote acccess.
 *
 */
public interface RemoteAccessConfigurationRestService {

    /**
     * Get remote access configuration.
     *
     * @return the remote access configuration
     */
    RemoteAccessConfigurationDTO getRemoteAccessConfiguration();

    /**
     * Update remote access configuration.
     *
     * @param configuration remote access configuration
     * @throws RemoteAccessConfigurationException if failed to update remote
     *             access configuration
     */
    void updateRemoteAccessConfiguration(RemoteAccessConfigurationDTO configuration) throws RemoteAccessConfigurationException;

    /**
     * Checks the configuration of remote access.
     *
     * @return message heartbeat
     */
    String heartbeat();
}
