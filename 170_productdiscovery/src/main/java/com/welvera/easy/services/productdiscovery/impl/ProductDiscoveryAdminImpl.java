package com.welvera.easy.services.productdiscovery.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This service is the main entry point of the Product Discovery API. It is
 * responsible for launching the Discovery Manager process which looks for new
 * products.
 */
@Component
@Service(ProductDiscoveryAdmin.class)
public class ProductDiscoveryAdminImpl implements ProductDiscoveryAdmin {

    /** The logger. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** The discovery manager. */
    @Reference
    private DiscoveryManager discoveryManager = null;

    /** The discovery manager launcher. */
    private static DiscoveryManagerLauncher discoveryManagerLauncher = null;

    /** The thread pool manager. */
    @Reference
    ThreadPoolManager threadPoolManager = null;

    /**
     * Gets the state.
     *
     * @return the DiscoveryState of the DiscoveryManager
     */
    @Override
    public DiscoveryState getState() {
        // Delegates directly, so this throws NullPointerException if called after the manager has
        // been unbound or the component deactivated.
        return this.discoveryManager.getState();
    }

    /**
     * Gets the discovery manager.
     *
     * @return the DiscoveryManager
     */
    public DiscoveryManager getDiscoveryManager() {
        return this.discoveryManager;
    }

    /**
     * Activate.
     */
    @Activate
    protected void activate() {
        // The launcher is static, so it is shared by every instance of this class; only the first
        // activation creates it, and later activations reuse it with the thread pool manager
        // captured then.
        if (discoveryManagerLauncher == null) {
            discoveryManagerLauncher = new DiscoveryManagerLauncher(this.threadPoolManager);
        }
    }

    /**
     * Deactivate.
     */
    @Deactivate
    protected void deactivate() {
        // Stops event listening before the launcher is cancelled; the manager reference is then
        // cleared so later calls fail fast instead of reaching a stopped manager.
        if (this.discoveryManager != null) {
            this.discoveryManager.stopListeningEvents();
            this.discoveryManager = null;
        }
        // Assumes activate ran first; if the static launcher was already cleared by another
        // instance's deactivation, this throws NullPointerException.
        discoveryManagerLauncher.cancel();
        discoveryManagerLauncher = null;
    }

    /**
     * Start.
     *
     * @return the discovery state
     */
    @Override
    public DiscoveryState start() {
        // A null parameter map means launching with no extra parameters.
        return start(null);
    }

    /**
     * Start discovery by launching the discovery manager with the given
     * parameters.
     *
     * @param params
     *            the params
     * @return the discovery state
     */
    public DiscoveryState start(final Map<String, Object> params) {
        logger.info("Starting discovery.");
        // Launching is handed to the shared launcher on the pool; the state returned below is read
        // right after and may not yet show RUNNING.
        discoveryManagerLauncher.launch(this.discoveryManager, params);
        return getState();
    }

    /**
     * Cancels the launched discovery.
     *
     * @return the discovery state
     */
    @Override
    public DiscoveryState stop() {
        logger.info("Stopping discovery.");
        // Cancels through the launcher, not the manager's own stop, so the returned state reflects
        // whatever the manager reports at that moment.
        discoveryManagerLauncher.cancel();
        return getState();
    }

    /**
     * Gets the timestamp of the last time the discovery manager has been
     * launched.
     *
     * @return Return Timestamp containing the last launch date
     */
    public DateTime getLastDiscoveryDate() {
        return this.discoveryManager.getLastDiscoveryDate();
    }

    /**
     * Return a collection of discovered products.
     *
     * @return Collection of discovered DiscoveredProducts
     */
    public Collection<DiscoveredProduct> getLastDiscoveredProducts() {
        return this.discoveryManager.getLastDiscoveredProducts();
    }

    /**
     * Clears the discovered products matching the given filter.
     *
     * @param filter
     *            the filter
     */
    public void clearDiscoveredProducts(final Map<String, Object> filter) {
        this.discoveryManager.clearDiscoveredProducts(filter);
    }

    /**
     * Sets the state.
     *
     * @param newState
     *            the new state
     */
    public void setState(final DiscoveryState newState) {
        this.discoveryManager.setState(newState);
    }

    /**
     * Checks if is finished.
     *
     * @return true, if is finished
     */
    public boolean isFinished() {
        // Any state other than RUNNING counts as finished, including states reached by failure or
        // by never starting.
        return DiscoveryState.RUNNING != getState();
    }

    /**
     * Gets the progress info, based on the number of last discovered products.
     *
     * @return the progress info
     */
    public DiscoveryProgressInfo getProgressInfo() {
        // Progress is the count of products found so far in the last discovery, reported under the
        // TP product discovery step whatever the media.
        return new DiscoveryProgressInfo(DiscoveryStepEnum.TP_PRODUCT_DISCOVERY, this.discoveryManager
                .getLastDiscoveredProducts().size());
    }

    /**
     * Bind discovery manager.
     *
     * @param discoveryManager
     *            the discovery manager
     */
    protected void bindDiscoveryManager(final DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    /**
     * Unbind discovery manager.
     *
     * @param discoveryManager
     *            the discovery manager
     */
    protected void unbindDiscoveryManager(final DiscoveryManager discoveryManager) {
        // Only clears the field when the departing service is the one bound, so an unbind arriving
        // after a rebind does not wipe the new reference.
        if (this.discoveryManager == discoveryManager) {
            this.discoveryManager = null;
        }
    }

    /**
     * Bind thread pool manager.
     *
     * @param threadPoolManager
     *            the thread pool manager
     */
    protected void bindThreadPoolManager(final ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    /**
     * Unbind thread pool manager.
     *
     * @param threadPoolManager
     *            the thread pool manager
     */
    protected void unbindThreadPoolManager(final ThreadPoolManager threadPoolManager) {
        // Same identity check as for the discovery manager, guarding against out-of-order unbind
        // after rebind.
        if (this.threadPoolManager == threadPoolManager) {
            this.threadPoolManager = null;
        }
    }
}
