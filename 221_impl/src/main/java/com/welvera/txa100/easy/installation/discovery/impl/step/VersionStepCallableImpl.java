/*
 * Returns the versioned products from the version number step once that step is IDLE. If the step
 * is already IDLE, the products are returned at once and no event handler is created. Otherwise
 * the call waits for an IDLE event on the version number topic and checks the state again. If the
 * step is still not IDLE, its state is forced to IDLE and an AddressingException is thrown.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.installation.discovery.step.ProductVersionNumberStep;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionStepCallableImpl implements Callable<Collection<Product>> {
    private BundleContext bc;
	private ProductVersionNumberStep productVersionNumberServiceImpl;
	
	public VersionStepCallableImpl(BundleContext bc, ProductVersionNumberStep productVersionNumberServiceImpl) {
		this.bc = bc;
		this.productVersionNumberServiceImpl = productVersionNumberServiceImpl;
	}
	private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Collection<Product> call() throws AddressingException {
        // This is the fast path. Only a step that is not IDLE triggers the wait.
        if (!DiscoveryState.IDLE.equals(this.productVersionNumberServiceImpl.getState())) {
            logger.error("The address discovery state is  not Idle: {}", this.productVersionNumberServiceImpl.getState());
            // The topic is a fixed VersionNumber prefix followed by the IDLE state name.
            BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
                    new String[]{"com/welvera/knxng/services/product/VersionNumber/" + DiscoveryState.IDLE.toString()});
            try {
                blockingEventHandler.waitForBarrier();
            } catch (EventNotReceivedException e) {
                // A timeout is tolerated here. The second state check decides the outcome.
                logger.error("An IDLE event was not received, continuing with what was received.", e);
            }
            if (!DiscoveryState.IDLE.equals(this.productVersionNumberServiceImpl.getState())) {
                // The state is reset before throwing, so a later run of this callable sees IDLE
                // and returns the products without waiting.
                this.productVersionNumberServiceImpl.setState(DiscoveryState.IDLE);
                throw new AddressingException("The version number discovery step was not finished properly. Aborting the discovery.",
                                               AddressingExceptionCode.UNKNOWN_ERROR);
            }
        }
		// Reached when the step was IDLE to begin with or became IDLE during the wait.
		return this.productVersionNumberServiceImpl.getVersionedProducts();
    }
}
