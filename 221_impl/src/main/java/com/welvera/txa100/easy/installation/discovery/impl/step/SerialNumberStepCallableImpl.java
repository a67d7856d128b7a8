/*
 * Collects the products found by a serial number discovery run. The call first waits for an event
 * on the discovery IDLE topic, then checks that the discovery admin really reports IDLE. Only then
 * does it turn each of the admin's last discovered products into a Product through the factory.
 * The products go into the collection given to the constructor, and that same instance is
 * returned, so the caller's collection is changed in place.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.installation.exception.AbstractDiscoveryException;
import com.welvera.easy.installation.exception.SNDiscoveryException;
import com.welvera.easy.installation.exception.SerialNumberDiscoveryExceptionCode;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.txa100.easy.factory.ProductFactory;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be run as a Callable, for example by an executor, once the serial number discovery has
 * been launched.
 */
public class SerialNumberStepCallableImpl implements Callable<Collection<Product>> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private BundleContext bc;
    private ProductDiscoveryAdmin productDiscoveryAdmin;
	private Collection<Product> products;
	private ProductFactory productFactory;
	
	public SerialNumberStepCallableImpl(BundleContext bc, ProductDiscoveryAdmin productDiscoveryAdmin,
			Collection<Product> products,ProductFactory productFactory) {
		this.bc = bc;
		this.productDiscoveryAdmin = productDiscoveryAdmin;
		this.products = products;
		this.productFactory = productFactory;
	}


    @Override
    public Collection<Product> call() throws AbstractDiscoveryException {
    	DateTime time = DateTime.now();
        // The handler listens on the discovery topic prefix followed by the IDLE state name, which
        // is the event that ends the discovery step.
        BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
        new String[]{DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryState.IDLE.toString()});
        try {
            blockingEventHandler.waitForBarrier();
        } catch (EventNotReceivedException e) {
            // A missing event is only logged. The state check below then decides whether the step
            // may go on.
            logger.error("An IDLE event was not received, continuing with what was received.", e);
        }
        // If the admin is not IDLE, the call fails with UNKNOWN_ERROR before anything is added.
        // The caller's collection is left unchanged.
        if (!DiscoveryState.IDLE.equals(this.productDiscoveryAdmin.getState())) {
            throw new SNDiscoveryException("The serial number discovery step was not finished properly. Aborting the discovery.",
                    SerialNumberDiscoveryExceptionCode.UNKNOWN_ERROR);
        }
        Collection<DiscoveredProduct> discoveredProducts = this.productDiscoveryAdmin.getLastDiscoveredProducts();
        // Products are appended and never replaced, so anything already in the collection stays
        // ahead of the new entries.
        for(DiscoveredProduct discoveredProduct : discoveredProducts){
        	Product product = this.productFactory.create(discoveredProduct);
        	products.add(product);
        }
        // Logs the time the call took, in milliseconds since it started.
        logger.debug("End of LAUNCH Discovery : " + (DateTime.now().getMillis() - time.getMillis()));
		return products;
    }
}
