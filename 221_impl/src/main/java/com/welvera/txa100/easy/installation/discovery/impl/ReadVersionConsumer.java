/*
 * Runs as the worker loop behind ProductVersionNumberServiceImpl: it blocks on the shared queue,
 * asks ProductKnxService to read each product's version and then posts a VersionNumber UPDATED
 * event carrying the product.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductImpl;
import com.welvera.txa100.easy.channel.ProductKnxService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadVersionConsumer implements Runnable{
	Logger logger = LoggerFactory.getLogger(getClass());
	private final BlockingQueue<Product> productQueue;
	private EventAdmin eventAdmin;
	private ProductKnxService productKnxService;


    public ReadVersionConsumer(BlockingQueue<Product> msgQueue, EventAdmin eventAdmin, ProductKnxService productKnxService) {
        this.productQueue = msgQueue;
        this.eventAdmin = eventAdmin;
        this.productKnxService = productKnxService;
    }
    
	@Override
	public void run() {
		// The loop ends only through interruption: either the flag is already set when checked, or
		// take throws InterruptedException and run returns.
		while (! Thread.currentThread().isInterrupted()) {
		    try {
		    	ProductImpl p = (ProductImpl)productQueue.take();
		    	logger.debug("Take Context in Channel Creation Queue");
		    	if (p != null){
		    		readVersion(p);
		    	}
		    } catch (InterruptedException e) {
		    	logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
		    	return;
		    }
		}
	}

	private void readVersion(ProductImpl product) {
		try {
			// Products without a catalog reference are skipped: no read and no event.
			if (product.getProductCatalogReference() != null) {
	        	productKnxService.readVersion(product);
	        	updateProduct(product);
			}
		} catch (ProductException pe) {
			// A ProductException ends work on this product only; the loop goes on to take the next
			// one.
			logger.error("Error while reading version of product : " + product.getId(), pe);
		}
		
		
	}
	
	private void updateProduct(Product product) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("product.product", product);
        String topic = "com/welvera/knxng/services/product/VersionNumber/UPDATED";
        // postEvent delivers asynchronously, so this thread does not wait for the handlers before
        // taking the next product.
        eventAdmin.postEvent(new Event(topic, params));
		
	}




}
