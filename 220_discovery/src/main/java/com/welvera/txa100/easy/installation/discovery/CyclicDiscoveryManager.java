package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.product.exception.ProductException;

import org.joda.time.DateTime;

public interface CyclicDiscoveryManager {

    /**
     * Change the cyclic discovery period.
     * @param value new cyclic discovery period.
     */
    void setCyclicDiscoveryPeriod(final Long value) throws ProductException;

    /**
     * Start the cyclic discovery.
     */
    void enableCyclicDiscovery() throws ProductException;

    /**
     * Stop the cyclic discovery.
     */
    void disableCyclicDiscovery() throws ProductException;

    /**
     * Get the cyclic discovery period.
     * @return the value of the cyclic discovery period.
     */
    Long getCyclicDiscoveryPeriod();

    /**
     * Get the date of the last cyclic discovery.
     * @return the date of the last cyclic discovery.
     */
    DateTime getLastCyclicDiscoveryDate();

    /**
     * True while the cyclic discovery is running, as switched by enableCyclicDiscovery and
     * disableCyclicDiscovery.
     */
    boolean isCyclicDiscoveryEnabled();

    /**
     * Starts the automatic cyclic discovery, or extends its period when it is already active.
     */
    void activateOrExtendAutomaticCyclicDiscoveryPeriod();

    /**
     * Releases the manager's state; callers should not rely on the discovery running afterwards.
     */
    void clean();
}
