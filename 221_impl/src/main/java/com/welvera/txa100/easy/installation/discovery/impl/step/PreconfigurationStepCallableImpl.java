package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.installation.exception.PreconfigurationException;
import com.welvera.easy.installation.exception.PreconfigurationExceptionCode;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.installation.discovery.step.PreconfigurationService;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preconfiguration step Callable. Its role is to wait that the discovery's preconfiguration step is finished before proceeding with the rest of the discovery.
 *
 */
public class PreconfigurationStepCallableImpl implements Callable<Collection<Product>> {
	private BundleContext bc;
	private PreconfigurationService preconfigurationService;
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * @param bc
	 *            the bc
	 * @param preconfigurationService
	 *            the preconfiguration service
	 */
	public PreconfigurationStepCallableImpl(BundleContext bc, PreconfigurationService preconfigurationService) {
		super();
		this.bc = bc;
		this.preconfigurationService = preconfigurationService;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Collection<Product> call() throws PreconfigurationException {
		// We check the preconfiguration service state. If it is not IDLE, we wait for its IDLE event, and abort the discovery if it is still not IDLE.
		if (!DiscoveryState.IDLE.equals(preconfigurationService.getState())) {
			logger.error("The preconfiguration service state is  not Idle: {0}", preconfigurationService.getState());
			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(this.bc,
					new String[] { "com/welvera/knxng/services/product/PreconfigurationEvent/"
							+ DiscoveryState.IDLE.toString() });
			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				// A missing event is not fatal by itself; the state check below decides whether to
				// abort.
				logger.error("An IDLE event was not received, continuing with what was received.", e);
			}
			// The state is read again, since the event may have been missed while the service
			// still reached IDLE.
			if (!DiscoveryState.IDLE.equals(preconfigurationService.getState())) {
				throw new PreconfigurationException(
						"The preconfiguration discovery step was not finished properly. Aborting the discovery.",
						PreconfigurationExceptionCode.UNKNOWN_ERROR);
			}
		}
		// Returns the products the preconfiguration service collected.
		return preconfigurationService.getProducts();
	}
}
