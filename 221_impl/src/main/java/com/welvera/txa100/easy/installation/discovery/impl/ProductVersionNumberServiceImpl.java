/*
 * Reads product versions off the caller's thread. readVersion puts the product in a bounded queue
 * of 256 entries, and a single ReadVersionConsumer thread, started on activation, takes products
 * from it and does the reading.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.installation.discovery.ProductVersionNumberService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;

@Component (immediate=true)
@Service(ProductVersionNumberService.class)
public class ProductVersionNumberServiceImpl implements ProductVersionNumberService {
	@Reference
	EventAdmin eventAdmin;
	@Reference
	ProductKnxService productKnxService;
	private ReadVersionConsumer readVersionConsumer;
	private BlockingQueue<Product> queueReadVersion;
	private static final int SIZE_QUEUE = 256;

    @Activate
    protected void activate() {
    	// The null checks make a repeated activate reuse the existing queue and consumer instead
    	// of starting a second thread.
    	if (queueReadVersion == null){
    		queueReadVersion = new ArrayBlockingQueue<Product>(SIZE_QUEUE);
    	}
    	if (readVersionConsumer == null){
    		// The consumer gets the eventAdmin and productKnxService bound at this moment; later
    		// bind calls change only this component's fields.
    		readVersionConsumer = new ReadVersionConsumer(queueReadVersion, eventAdmin, productKnxService);
    		Thread t = new Thread(readVersionConsumer);
        	t.start();
    	}
	
    }
	
    public void readVersion(Product product){
    	// offer does not block: when 256 products are already waiting it returns false and this
    	// product is not read.
    	queueReadVersion.offer(product);
    }



	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService productKnxService) {
		if (this.productKnxService == productKnxService) {
			this.productKnxService = null;
		}
	}	
}
