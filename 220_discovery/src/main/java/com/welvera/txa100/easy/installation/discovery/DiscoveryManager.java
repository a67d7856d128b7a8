package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;

import org.joda.time.DateTime;

/**
 * Entry point for the discovery process.
 */
public interface DiscoveryManager {

    /**
     * Start the discovery process.
     */
    void startDiscovery();

    /**
     * Stop or pause the discovery.
     */
    void stopDiscovery();

    /**
     * Get the state of the discovery.
     *
     * @return the state of the discovery.
     */
    DiscoveryState getDiscoveryState();

    /**
     * Return the date of the last discovery.
     *
     * @return the date of the last discovery.
     */
    DateTime getLastDiscoveryDate();

    /**
     * Progress of the current discovery, as reported by the workflow layer.
     */
    DiscoveryProgressInfo getDiscoveryProgressInfo();

    /**
     * Ends the discovery process, as opposed to stopDiscovery, which may only pause it.
     */
    void finishDiscovery();

    /**
     * Resets the manager's state.
     */
    void clean();

}
