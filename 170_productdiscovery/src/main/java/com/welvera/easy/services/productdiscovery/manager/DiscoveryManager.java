package com.welvera.easy.services.productdiscovery.manager;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Main class for KNXTP or KNXRF piloting of EasyServer. Allows the discover of
 * product on a specific media.
 */
public interface DiscoveryManager extends Runnable {

    /**
     * Starts the discover.
     *
     * @param params
     *            the params
     * @return the state
     */
    DiscoveryState start(final Map<String, Object> params);

    /**
     * Stops the discover.
     */
    void stop();

    /**
     * Gets the state.
     *
     * @return the state
     */
    DiscoveryState getState();

    /**
     * Sets the state.
     *
     * @param newState
     *            the new state
     */
    void setState(final DiscoveryState newState);

    /**
     * Gets the discovered products in persistence.
     *
     * @param filter
     *            the filter
     * @return the discovered products in persistence
     */
    Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(final Map<String, Object> filter);

    /**
     * Gets the last discovered products.
     *
     * @return the last discovered products
     */
    Collection<DiscoveredProduct> getLastDiscoveredProducts();

    /**
     * Clear discovered products.
     *
     * @param filter
     *            the filter
     */
    void clearDiscoveredProducts(final Map<String, Object> filter);

    /**
     * Gets the last discovery date.
     *
     * @return the last discovery date
     */
    DateTime getLastDiscoveryDate();

    /**
     * Update configuration of the DiscoveryManager.
     *
     * @param config
     *            the config
     */
    void updateConfiguration(Map<String, Object> config);

    /**
     * On cemi frame received.
     *
     * @param frame
     *            the frame
     */
    void onCemiFrameReceived(final cEMI frame);

    /**
     * Stop listening events.
     */
    void stopListeningEvents();

    /**
     * Reload manager.
     */
    void reloadManager();

    /**
     * Clean manager.
     */
    void cleanManager();

    /**
     * Clean persistence.
     */
    void cleanPersistence();

}
