package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.installation.exception.AbstractDiscoveryException;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.RfProductsDiscoveryService;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rf discovery step Callable. Its role is to wait that the discovery's RF step is finished before proceeding with the rest of the discovery.
 *
 */
public class RfStepCallableImpl implements Callable<Collection<Product>> {
	private BundleContext bc;
	private RfProductsDiscoveryService rfProductsDiscoveryServiceImpl;
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * @param bc
	 *            the bc
	 * @param rfProductsDiscoveryServiceImpl
	 *            the rf products discovery service impl
	 */
	public RfStepCallableImpl(BundleContext bc, RfProductsDiscoveryService rfProductsDiscoveryServiceImpl) {
		super();
		this.bc = bc;
		this.rfProductsDiscoveryServiceImpl = rfProductsDiscoveryServiceImpl;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Collection<Product> call() throws AbstractDiscoveryException {
		logger.debug("RfDiscovery call");
		// We check the rf products discovery service state. If it is not IDLE, we wait for its IDLE event.
		if (!DiscoveryState.IDLE.equals(rfProductsDiscoveryServiceImpl.getState())) {
			logger.debug("Waiting for rf product discovery to finish");
			BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory
					.getBlockingEventHandler(this.bc, new String[]{"com/welvera/knxng/services/product/RFDiscovery/IDLE"});
			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				logger.error("An IDLE event was not received, continuing with what was received.", e);
				// Unlike the preconfiguration callable, a missing IDLE event here always aborts
				// the discovery, without checking the state again.
				throw new AddressingException(
						"The RF step discovery step was not finished properly. Aborting the discovery.",
						e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
			logger.debug("Received Event RfDiscovery  finished");
		}
		logger.debug("RfDiscovery finished");
		// Always empty; callers must get the RF products from elsewhere.
		return Collections.emptyList();
	}
}
