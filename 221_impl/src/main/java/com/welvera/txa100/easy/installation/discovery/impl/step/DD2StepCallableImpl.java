/*
 * Blocks a caller until the device-description step reports it is done and then returns that
 * step's products. If isTreatmentFinished is already true no wait happens; otherwise it waits on
 * the step's FINISHED event topic.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.installation.discovery.step.DeviceDescriptionDiscoveryService;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callable that waits for the {@link DeviceDescriptionDiscoveryService} to finish its discovery and returns the
 * found products.
 */
public class DD2StepCallableImpl implements Callable<Collection<Product>> {

	private BundleContext bc;
	/**
	 * Queried for completion before waiting and read for its products afterwards.
	 */
	private DeviceDescriptionDiscoveryService deviceDescriptionDiscoveryService;
	private Logger logger = LoggerFactory.getLogger(getClass());

	public DD2StepCallableImpl(BundleContext bc,
			DeviceDescriptionDiscoveryService dd2Service) {
		this.bc = bc;
		this.deviceDescriptionDiscoveryService = dd2Service;
	}

	@Override
	public Collection<Product> call() throws DDReaderException {
		logger.debug("DD2StepCallable call");

		waitUntilDiscoveryIsFinished();
		logger.debug("DD2 finished");
		return deviceDescriptionDiscoveryService.getProducts();
	}

	private synchronized void waitUntilDiscoveryIsFinished() {
		// The handler is obtained before the finished check.
		BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory
				.getBlockingEventHandler(
						bc,
						new String[] { "com/welvera/knxng/services/product/DD2Event/FINISHED" });

		logger.debug("Waiting for DD2 and Channel Creation to finish");
		try {
			// Waiting only when not finished avoids blocking on a FINISHED event that was already
			// sent.
			if (!deviceDescriptionDiscoveryService.isTreatmentFinished())
				blockingEventHandler.waitForBarrier();
		} catch (EventNotReceivedException e) {
			// A missing FINISHED event is logged rather than rethrown, so call still returns the
			// current products.
			logger.error(
					"The event of end of DD2 Step was not received, continuing with what was received.",
					e);
		}

	}
}
