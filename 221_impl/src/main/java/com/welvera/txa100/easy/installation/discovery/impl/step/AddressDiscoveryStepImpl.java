package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.installation.discovery.AddressDiscoveryService;
import com.welvera.txa100.easy.installation.discovery.impl.AddressProductConsumer;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**This class implements the AddressDiscoveryService. It works on a list of products.
 * It will call the ProductKnxService to address all the products.
 * It will then send an event finish addressing event to mark the end of the step. */
@Component(factory = "addressDiscoveryService")
public class AddressDiscoveryStepImpl extends AbstractGenericLinearWorkflowStep
		implements AddressDiscoveryService {

	/** Ids of the products sent for addressing but not yet confirmed.*/
	private List<Long> productsWithAddressing = new ArrayList<Long>();
	/**Products that are addressed. Confirm Event is received .*/
	private List<Product> addressedProduct = new ArrayList<Product>();
	/**Flag indicating if all product are addressed.*/
	boolean allAddressed = true;
	/**Registration must be unregister after each call.*/
	private ServiceRegistration<?> eventRegistration;

	@Reference
	IndividualAddressRepository repository;
	
	/**Products waiting to be addressed by the consumers.*/
	private BlockingQueue<Product> queueAddressProduct;
	

	/**
	 * Number of consumer threads and pooled consumers. Both must stay equal so that each consumer
	 * gets one thread.
	 */
	private static final int NB_PROC = 4;
	/**Time of beginning . Used to monitor performance.*/
	DateTime time;
	/**Executor, use for threading.*/
	ExecutorService executor;

	@Reference
	private ProductKnxService productKnxService;
	
	
	
	
	/**Consumers addressing the queued products. */
	private Collection<AddressProductConsumer> consumerPool; 
	/** Activation point.
	 * 
	 * @param componentContext
	 *            the component context
	 * @param properties
	 *            the properties */
	@Override
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		super.activate(componentContext, properties);
        queueAddressProduct = new LinkedBlockingQueue<Product>();
		executor = Executors.newFixedThreadPool(NB_PROC);
		consumerPool = new ArrayList<AddressProductConsumer>();
		for (int i = 0; i < NB_PROC; i++) {
			consumerPool.add(new AddressProductConsumer(queueAddressProduct, eventAdmin, repository, productKnxService));
		}
	}
	
	/** Deactivation point. Releases the queue, the executor and the consumers.*/
    @Deactivate
    protected void deactivate() {
    	// References are only dropped; running consumers are not stopped here.
    	queueAddressProduct = null;
    	executor = null;
    	consumerPool.clear();
    	consumerPool = null;
    }

	/**Registers the handler for addressed product events. */
	private ServiceRegistration<?> registerEventHandling(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		String[] topics = new String[]{"com/welvera/knxng/services/product/AddressEvent/ADDRESSED"};

		dict.put(EventConstants.EVENT_TOPIC, topics);
		return bc.registerService(EventHandler.class.getName(),
				new AddressDiscoveryStepEventHandler(this), dict);
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// The handler must be registered before any product is queued, so no ADDRESSED event is
		// missed. It is unregistered in sendFinishAddressing.
		eventRegistration = registerEventHandling(bc);
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.TP_PRODUCT_ADDRESSING);
			if (products != null) {
				discoveryProgressInfo.setDiscoveredProductsCount(products.size());
			}
		}
	}

	protected String getServiceDescription() {
		return "Addressing";
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/AddressEvent/";
	}


	/**Handle Address Event.*/
	public void doHandleEvent(Event event) {
		// A single topic is registered, but the check guards against other topics reaching this
		// handler.
		if (event.getTopic().equals("com/welvera/knxng/services/product/AddressEvent/ADDRESSED")) {
			logger.debug("Received PRODUCT_ADDRESSED_TOPIC  in AddressingDiscovery Step");
			Product product = (Product) event.getProperty("product.product");
			if (product != null) {
				if (addressedProduct != null) {
					addressedProduct.add(product);
					if (discoveryProgressInfo != null) {
						discoveryProgressInfo.setProcessedProductsCount(addressedProduct.size());
					}
					// The id is removed as a Long object, matching the Long stored in process, so
					// List.remove(Object) is used and not remove(int index).
					getProductsWithAddressing().remove(Long.valueOf(product.getId()));
				}
			}
			if (isTreatmentFinished()) {
				sendFinishAddressing();	
			}	
		}
	}

	@Override
	protected void processList(List<Product> list) {
		time = DateTime.now();
		// Held false while products are queued, so an early ADDRESSED event cannot end the step
		// before every id is recorded.
		allAddressed = false;
		// A fresh list per run, so confirmations from an earlier run are not counted.
		addressedProduct = new ArrayList<Product>();
		super.processList(list);
		allAddressed = true;
		// With an empty list no consumer would ever send an event, so the finish event is sent
		// right away.
		if (!products.isEmpty()) {
			startConsumers();
		} else {
			sendFinishAddressing();
		}
	}




	private void startConsumers() {
		for (AddressProductConsumer consumer : consumerPool) {
			executor.execute(consumer);
		}
	}

	/**This methods is call in a loop for each product. The product is queued for the consumers
	 and its id is kept until the addressed event is received.
	 */
	protected void process(ListIterator<Product> it) {
		Product product = it.next();
		productsWithAddressing.add(Long.valueOf(product.getId()));
		queueAddressProduct.offer(product);
	}

	/**
	 * From here on, products holds only the confirmed products. Unconfirmed ones are dropped from
	 * the result.
	 */
	public void sendFinishAddressing() {
		products.clear();
		 products.addAll(addressedProduct);
		
		// sendEvent is synchronous, so waiting callers are released before the handler is
		// unregistered.
		eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED", new HashMap<String, Object>()));
		if (eventRegistration != null) {
			eventRegistration.unregister();
			eventRegistration = null;
		}
		stopConsumers();
		// Elapsed milliseconds since processList began; for example, a start at 1000 ms and an end
		// at 4500 ms logs 3500.
		logger.debug("End of Addressing of all Products : " + (DateTime.now().getMillis() - time.getMillis()));
	}

	private void stopConsumers() {
		for (AddressProductConsumer addressProductConsumer : consumerPool) {
			addressProductConsumer.stop();
		}
		
	}

	/** This methods indicates if addressing of products is finished: all products were processed
	 * and every addressed event was received.
	 * @see AddressDiscoveryService
	 * @return True if addressing is done.*/
	@Override
	public boolean isTreatmentFinished() {
		// True only after queuing is over and every queued id has been confirmed.
		return allAddressed  && productsWithAddressing.isEmpty();
	}

	public List<Long> getProductsWithAddressing() {
		return productsWithAddressing;
	}

	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}


		

	protected void bindRepository(IndividualAddressRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(IndividualAddressRepository repository) {
		if (this.repository == repository){
			this.repository = null;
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
