/*
 * Runs the device-description discovery step of a linear workflow. beforeProcess registers an
 * event handler for channel ADDED events, and processList then reads each product's DD2. Products
 * with an FEC or SEC profile are wrapped, filled from the catalog and checked for duplicates, and
 * the rest are dropped. Products that need channels are queued by id while their channels are
 * created asynchronously; each ADDED event removes one id. FINISHED is sent once, on whichever
 * call first finds reading done and the queue empty, and the handler is then unregistered.
 */
package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.address.model.DD2;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.product.model.FecProduct;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.installation.discovery.ParticularDuplicatedProductsHelper;
import com.welvera.txa100.easy.installation.discovery.impl.DD2DiscoveryStepEventHandler;
import com.welvera.txa100.easy.installation.discovery.step.DeviceDescriptionDiscoveryService;
import com.welvera.txa100.easy.product.ProductManager;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are created through the named component factory; the step's state is shared between
 * the workflow thread and the event-handler thread.
 */
@Component(factory = "DD2DiscoveryStepFactory")
public class DD2DiscoveryStepImpl extends
		AbstractGenericLinearWorkflowStep implements
		DeviceDescriptionDiscoveryService {

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Ids of products whose asynchronous channel creation has not yet reported ADDED; every change
	 * goes through the instance lock, and an empty list is half of the finished condition.
	 */
	private volatile List<Long> productsWithChannelCreation = new ArrayList<Long>();
	/**
	 * False only while processList reads DD2s, so events arriving mid-loop cannot end the step
	 * early.
	 */
	private volatile boolean allProductsDD2Ed = true;

	/**
	 * Non-null from beforeProcess until FINISHED is sent; null then turns later sendFinishDD2
	 * calls into no-ops.
	 */
	private ServiceRegistration eventRegistration;

	@Reference
	private CatalogService catalogService;

	private DateTime time;

	@Reference
	private ProductKnxService productKnxService;

	@Reference
	private ParticularDuplicatedProductsHelper duplicateProductsUtils;

	@Reference
	private ProductChannelsCreator productChannelsCreator;

	/**
	 * Totals summed from ADDED event properties across the run and reset in beforeProcess.
	 */
	private Integer newInputsCount = 0;
	private Integer newOutputsCount = 0;

	private boolean isCyclicDiscovery = false;

	private ServiceRegistration registerEventHandling(BundleContext bc) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		// Must match the topic checked in doHandleEvent, otherwise no event would be handled.
		String[] topics = new String[] { "com/welvera/knxng/services/channels/ChannelEvent/ADDED" };
		dict.put(EventConstants.EVENT_TOPIC, topics);

		return bc.registerService(EventHandler.class.getName(),
				new DD2DiscoveryStepEventHandler(this), dict);
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// Registered before processList starts, so ADDED events from channel creation launched
		// during the read loop are not missed.
		eventRegistration = registerEventHandling(bc);
		if (discoveryProgressInfo != null) {
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.CHANNELS_CREATION);
			discoveryProgressInfo.setProcessedProductsCount(0);
		}

		newInputsCount = 0;
		newOutputsCount = 0;
	}

	protected String getServiceDescription() {
		return "DD Discovery";
	}

	/**
	 * Left empty because the work is done on the whole list in processList.
	 */
	protected void process(ListIterator<Product> iterator) {
	}

	@Override
	protected void processList(List<Product> list) {
		sendStartDD2();
		time = DateTime.now();
		// Cleared before any channel creation starts, so an ADDED event that empties the queue
		// during the loop still cannot send FINISHED.
		allProductsDD2Ed = false;
		logger.debug("allProductsDD2Ed {}", allProductsDD2Ed);
		// reset the ids of the products waiting for their channels creation
		productsWithChannelCreation = new ArrayList<Long>();

		Collection<Product> productsDD2ed = getDD2Products();

		// set the products from the accumulated list
		products.clear();
		// The step's products become only the wrapped FEC/SEC products; e.g. 5 inputs with 2 FEC,
		// 1 SEC, 1 unreadable and 1 other profile leave 3.
		products.addAll(productsDD2ed);
	}

	private Collection<Product> getDD2Products() {
		Collection<Product> productsDD2ed = new HashSet<>();
		DateTime timerDD2 = DateTime.now();

		ArrayList<Product> products = new ArrayList<Product>(getProducts());
		for (Product product : products) {
			try {
				// A DD2 already present is reused; a failed read is only logged, and the null
				// check below then skips the product.
				if (product.getDD2() == null) {
					DD2 dd2 = productKnxService.readDD2(product);
					product.setDD2(dd2);
				}
			} catch (DDReaderException e) {
				logger.info("error while reading DD2 on address {}",
						product.getIndividualAddress(), e);
			}

			if (product.getDD2() != null
					&& product.getDD2().getProfile() != null) {
				Object o = null;
				// Any profile other than FEC or SEC leaves o null, so the product is not kept.
				if (product.getDD2().getProfile() == ProductProfile.FEC)
					o = new FecProduct(product);
				else if (product.getDD2().getProfile() == ProductProfile.SEC)
					o = new SecProduct(product);

				if (o != null)
					processNewProduct(productsDD2ed, (Product) o);
			}
		}
		logger.debug("End of DD2 ONLY All Products : "
				+ (DateTime.now().getMillis() - timerDD2.getMillis()));
		allProductsDD2Ed = true;

		logger.debug("allProductsDD2Ed {}", allProductsDD2Ed);
		sendFinishDD2();
		return productsDD2ed;

	}

	private void processNewProduct(Collection<Product> productsDD2ed,
			Product newProduct) {
		// Catalog data is filled in before the duplicate check, which receives the filled product.
		DD2Utils.fillInfoFromCatalog(newProduct, catalogService);
		DD2Utils.fillConfigurationObjectIndex(newProduct, catalogService);

		// check if the product channels need to be created
		ServiceReference servRefProductManager = bc
				.getServiceReference(ProductManagerExposed.class.getName());
		ProductManager productManager = (ProductManager) ServiceUtils
				.getService(bc, servRefProductManager);
		// Products are compared against those already accepted in this run plus those returned
		// from persistence.
		List<Product> exsitingProducts = new ArrayList<Product>();
		exsitingProducts.addAll(productsDD2ed);
		exsitingProducts.addAll(productManager.getProductsFromPersistence(null));

		if (duplicateProductsUtils.checkIfNotIgnoreChannels(newProduct,
				exsitingProducts)) {

			// add the not ignorable products to the list which needs to be
			// processed in parallel of the dd2(one channel add processing is
			// enough as they will all be processed in parallel
			synchronized (this) {
				// The id is queued before channel creation starts, so a fast ADDED event cannot
				// remove it before it is added and leave a stale entry that blocks FINISHED.
				productsWithChannelCreation.add(newProduct.getId());
			}
			logger.debug("productsWithChannelCreation.size {}",
					productsWithChannelCreation.size());
			productChannelsCreator.createChannelsAsynchronously(newProduct);
		} else
			newProduct.setCanBeReplaced(false);

		// Evaluated for every product, whether or not its channels are created.
		if (duplicateProductsUtils.isParticularProduct(newProduct))
			newProduct.setCanDuplicate(false);

		// Kept in both branches; the branches differ only in channel creation and flags.
		productsDD2ed.add(newProduct);
	}

	/**
	 * We wait for the channels creation of FEC and SEC to finish to report the
	 * end of DD2 process.
	 */
	private synchronized void sendFinishDD2() {
		// Called on every ADDED event and once after the read loop; only the first call that finds
		// the step finished sends FINISHED and unregisters the handler.
		if (eventRegistration != null && isTreatmentFinished()) {
			logger.debug("End of DD2 All Products send event");
			eventAdmin.sendEvent(new Event(getEventPrefix() + "FINISHED",
					new HashMap<String, Object>()));
			// Unregister this as an event handler to clear the resources of the
			// event as soon as possible
			eventRegistration.unregister();
			// Clearing the registration makes sendFinishDD2 send FINISHED at most once per run.
			eventRegistration = null;

			logger.debug("End of DD2 All Products : "
					+ (DateTime.now().getMillis() - time.getMillis()));
		}
	}

	/**
	 * Uses the same event prefix as FINISHED.
	 */
	private void sendStartDD2() {
		// no start event is sent in the event of cyclic discovery
		if (!isCyclicDiscovery)
			eventAdmin.sendEvent(new Event(getEventPrefix() + "STARTED",
					new HashMap<String, Object>()));
	}

	@Override
	@Activate
	protected void activate(ComponentContext componentContext,
			Map<String, Object> properties) {
		super.activate(componentContext, properties);

		// A missing key means false; a non-null value that is not a Boolean would throw
		// ClassCastException.
		isCyclicDiscovery = ((properties.get("isCyclicDiscovery") != null) && (Boolean) properties
				.get("isCyclicDiscovery"));
	}

	@Override
	public synchronized boolean isTreatmentFinished() {
		logger.debug(
				"is dd2 treatment finished allProductsDD2Ed {} productsWithChannelCreation.isEmpty {}",
				allProductsDD2Ed, productsWithChannelCreation.isEmpty());
		// Before any processList the flag is true and the list empty, so this returns true.
		return allProductsDD2Ed && productsWithChannelCreation.isEmpty();
	}

	protected String getEventPrefix() {

		// Appending FINISHED gives the topic that DD2StepCallableImpl waits on.
		return "com/welvera/knxng/services/product/" + "DD2Event/";
	}

	/**
	 * Events on any other topic are ignored.
	 */
	public void doHandleEvent(Event event) {
		if (event.getTopic().equals(
				"com/welvera/knxng/services/channels/ChannelEvent/ADDED")) {
			// The product.id property is cast to Long; a null id removes nothing from the queue.
			Long productId = (Long) event
					.getProperty("product.id");

			if (event.getProperty("newInputsCount") != null) {
				// Counts are added up per event, e.g. events carrying 2 and 3 new inputs give 5.
				newInputsCount += (Integer) event
						.getProperty("newInputsCount");
			}
			if (event.getProperty("newOutputsCount") != null) {
				newOutputsCount += (Integer) event
						.getProperty("newOutputsCount");
			}

			logger.debug("Received CHANNELS_ADDED in DD2 Service " + productId);
			removeFinishedProduct(productId);
			logger.debug("productsWithChannelCreation.size {}",
					productsWithChannelCreation.size());
			if (discoveryProgressInfo != null) {
				discoveryProgressInfo.setNewInputsDiscovered(newInputsCount);
				discoveryProgressInfo.setNewOutputsDiscovered(newOutputsCount);
				// Processed count is total minus still-pending, e.g. 10 products with 3 pending
				// report 7.
				discoveryProgressInfo
						.setProcessedProductsCount(getProducts().size()
								- productsWithChannelCreation.size());
			}

			// Checked after each removal, so the last ADDED event ends the step once reading is
			// done.
			sendFinishDD2();
		}
	}

	/**
	 * Synchronized so that removal cannot interleave with the add in processNewProduct.
	 */
	private synchronized void removeFinishedProduct(Long productId) {
		productsWithChannelCreation.remove(productId);
	}

	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * Clears the field only if the departing service is the one held, so a replacement bound
	 * earlier is kept; the other unbind methods follow the same rule.
	 */
	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service)
			this.catalogService = null;
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService service) {
		if (this.productKnxService == service)
			this.productKnxService = null;
	}

	protected void bindDuplicateProductsUtils(
			ParticularDuplicatedProductsHelper duplicateProductsUtils) {
		this.duplicateProductsUtils = duplicateProductsUtils;
	}

	protected void unbindDuplicateProductsUtils(
			ParticularDuplicatedProductsHelper service) {
		if (this.duplicateProductsUtils == service)
			this.duplicateProductsUtils = null;
	}

	protected void bindProductChannelsCreator(
			ProductChannelsCreator productChannelsCreator) {
		this.productChannelsCreator = productChannelsCreator;
	}

	protected void unbindProductChannelsCreator(
			ProductChannelsCreator creator) {
		if (this.productChannelsCreator == creator)
			this.productChannelsCreator = null;
	}
}
