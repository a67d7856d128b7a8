package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductImpl;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>AddressProductConsumer</code> .
 * 
 * A runnable that takes a product from a blocking queue, chooses a free
 * address for it and writes that address to the product.
 */
public class AddressProductConsumer implements Runnable {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private final BlockingQueue<Product> productQueue;
	private EventAdmin eventAdmin;
	private IndividualAddressRepository repository;
	private ProductKnxService productKnxService;

	public AddressProductConsumer(BlockingQueue<Product> blockingQueue, EventAdmin eventAdmin, IndividualAddressRepository repository, ProductKnxService productKnxService) {
		productQueue = blockingQueue;
		this.eventAdmin = eventAdmin;
		this.repository = repository;
		this.productKnxService = productKnxService;
	}

	/**
	 * Not volatile, so stop() from another thread is only guaranteed to be seen under the Java
	 * memory model through some other synchronizing action.
	 */
	private boolean isRunning;

	/**
	 * Waits until the product queue contains products to call
	 * addressProduct with.
	 */
	@Override
	public void run() {
		isRunning = true;

		while (isRunning) {
			try {
				// Waits at most TIMEOUT_S (1 second) per poll so a call to stop() is noticed
				// within about a second; the cast throws ClassCastException if the queue holds a
				// Product that is not a ProductImpl.
				ProductImpl workingProduct = (ProductImpl) productQueue.poll(TIMEOUT_S, TimeUnit.SECONDS);
				if (workingProduct != null) {
					addressProduct(workingProduct);
				}
			} catch (InterruptedException e) {
				// The interrupt is logged and swallowed, so the loop keeps running until stop()
				// clears isRunning.
				logger.info("RequestConsumer was interrupted " + "while waiting for requests to handle.", e);
			}
		}
	}

	/**
	 * Starts the whole process of addressing a product.
	 * 
	 * @param workingProduct
	 *            The product that has to be addressed.
	 */
	private void addressProduct(ProductImpl workingProduct) {
		boolean foundAddress = false;
		IndividualAddress newAddress = null;

		// Retries with a newly generated address while the address is reported as already used;
		// success, no free address or any other failure ends the loop.
		while (!foundAddress) {
			try {
				newAddress = repository.generateAddress(workingProduct);
				productKnxService.writeTpAddress(workingProduct, newAddress, false);

				foundAddress = true;
			} catch (AddressingException e) {

				logger.info("Could not set an address for the product {}. {}", workingProduct.getId(), e.getMessage());

				foundAddress = false;

				// NO_FREE_ADDRESS ends the retries, yet the product is still posted as addressed
				// below.
				if (AddressingExceptionCode.NO_FREE_ADDRESS.equals(e.getExceptionCode())) {
					break;
				}

				// An address reported as already used stays in the repository so it is not
				// generated again; any other failure releases the address that was just reserved
				// and ends the retries.
				if (!AddressingExceptionCode.ADDRESS_ALREADY_USED.equals(e.getExceptionCode())) {
					repository.remove(newAddress);
					break;
				}
			}
		}

		updateProduct(workingProduct);
	}

	/**
	 * Sends the product to the different appliances for it to be updated. It
	 * does this by posting a new event.
	 * 
	 * @param complete
	 *            The complete product that needs to be updated.
	 */

	private void updateProduct(Product complete) {
		// Listeners read the product from the "product.product" property; postEvent delivers it
		// asynchronously.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("product.product", complete);
		String topic = "com/welvera/knxng/services/product/AddressEvent/ADDRESSED";
		eventAdmin.postEvent(new Event(topic, properties));
	}

	public void stop() {
		isRunning = false;
	}

	private static final int TIMEOUT_S = 1;
}
