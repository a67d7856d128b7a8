/*
 * Blocks the caller until the address discovery service reports the end of addressing, then
 * returns that service's product list.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.installation.discovery.AddressDiscoveryService;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Will wait for the event barrier in order to return a value.
 * The AddressDiscoveryService will have to store the products locally anyway. */
public class
AddressStepCallableImpl implements Callable<Collection<Product>> {
	
	private BundleContext bc;
	private AddressDiscoveryService addressDiscoveryService;
	
	public AddressStepCallableImpl(BundleContext bc, AddressDiscoveryService addressDiscoveryService) {
		this.bc = bc;
		this.addressDiscoveryService = addressDiscoveryService;
	}
	
	private Logger logger = LoggerFactory.getLogger(getClass()); 

	@Override
	public Collection<Product> call() throws AddressingException {
		// When addressing is already finished the FINISHED event has already been sent, so the
		// call returns at once instead of waiting for it.
		if (!addressDiscoveryService.isTreatmentFinished()) {
			logger.debug("Waiting for Addressing to finish");
			
			// The handler listens for the same FINISHED topic that AddressDiscoveryStepImpl sends
			// in sendFinishAddressing.
			BlockingEventHandler blockingEventHandler = 
					BlockingEventHandlerFactory
					.getBlockingEventHandler(bc, new String[]{"com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED"}); 
			try {
				blockingEventHandler.waitForBarrier();
			} catch (EventNotReceivedException e) {
				logger.error("The event of end of Addressing Step was not received, continuing with what was received." , e);
			}
		}
		return addressDiscoveryService.getProducts();
	}

}
