/*
 * Runs an ordered chain of discovery steps over one shared, serial-number-sorted product set and
 * reports progress through EventAdmin events. activate() creates the step services from component
 * factories, handing each the same product set, progress object and cyclic flag, and stores each
 * service with its Callable in a LinkedHashMap whose insertion order is the run order. run() moves
 * the state from IDLE to RUNNING, calls start() and then the Callable for each step, and persists
 * products from the device description step on. stop() sets a flag that run() checks between
 * steps, and finishDiscovery() returns a FINISHED worker to IDLE.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.installation.exception.AbstractDiscoveryException;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.knxng.services.installation.ReadyMultiModeService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.installation.AbstractExclusiveProductOperation;
import com.welvera.txa100.easy.installation.discovery.AddressDiscoveryService;
import com.welvera.txa100.easy.installation.discovery.FinishedDiscoveryEventMapBuilder;
import com.welvera.txa100.easy.installation.discovery.ProductDiscoveryWorker;
import com.welvera.txa100.easy.installation.discovery.impl.step.AddressStepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.impl.step.DD2StepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.impl.step.PreconfigurationStepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.impl.step.RfStepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.impl.step.SerialNumberStepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.impl.step.VersionStepCallableImpl;
import com.welvera.txa100.easy.installation.discovery.step.DeviceDescriptionDiscoveryService;
import com.welvera.txa100.easy.installation.discovery.step.PreconfigurationService;
import com.welvera.txa100.easy.installation.discovery.step.ProductVersionNumberStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStep;
import com.welvera.txa100.rf.workflow.LinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RfProductsDiscoveryService;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the product discovery steps (serial numbers, addresses, RF products, device descriptions, versions and
 * preconfiguration) one after the other. OSGI events are sent when the discovery has started, finished, been
 * cancelled or failed, and after each finished step.
 */
@Component(factory = "productDiscoveryWorker")
public class ProductDiscoveryWorkerImpl extends AbstractExclusiveProductOperation implements ProductDiscoveryWorker {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;
	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private ProductMemoryService productMemoryService;

	@Reference(target = "(component.factory=addressDiscoveryService)")
	private ComponentFactory addressDiscoveryStepFactory;

	@Reference(target = "(component.factory=RfProductsDiscoveryServiceFactory)")
	private ComponentFactory rfProductsDiscoveryServiceFactory;

	@Reference(target = "(component.factory=DD2DiscoveryStepFactory)")
	private ComponentFactory dd2DiscoveryStepImplFactory;

	@Reference(target = "(component.factory=ProductVersionNumberStepFactory)")
	private ComponentFactory productVersionNumberStepImplFactory;

	@Reference(target = "(component.factory=preconfigurationService)")
	private ComponentFactory preconfigurationServiceImplFactory;

	@Reference
	private EasyFactory easyFactory;

	private boolean haltEverything = false;
	/**
	 * Insertion order is the execution order in run(): serial numbers, addresses, RF products,
	 * device descriptions, versions, then preconfiguration. Each key is the step service and each
	 * value the Callable that run() invokes after the service's start().
	 */
	private Map<LinearWorkflowStep, Callable<Collection<Product>>> steps = new LinkedHashMap<LinearWorkflowStep, Callable<Collection<Product>>>();

	/**
	 * Read by stop() and getDiscoveryProgressInfo(). It is null before the first step and after a
	 * completed run, but keeps the failing or cancelled step after a failure or cancel.
	 */
	private LinearWorkflowStep currentStep;
	/**
	 * The step services and the serial number callable all receive this same instance, so run()
	 * clears it in place and never replaces it. Products whose serial numbers give the same string
	 * count as equal, so the set keeps only the first one added. A product with a null serial
	 * number makes the comparator throw NullPointerException.
	 */
	private Collection<Product> products = initProductComparator();
	/**
	 * Created in activate() and handed to every step factory as "discoveryInfo";
	 * getDiscoveryProgressInfo() returns it whenever the current step is not a DiscoveryStep.
	 */
	private DiscoveryProgressInfo discoveryProgressInfo;
	/**
	 * Moves IDLE -> RUNNING -> FINISHED, FAILED or IDLE (after a cancel). Only finishDiscovery()
	 * turns FINISHED back into IDLE.
	 */
	private DiscoveryState state = DiscoveryState.IDLE;

	
	/**
	 * Set only in activate(); it decides in initEvents() which of the two topic families the
	 * start, cancel, fail and finish events use.
	 */
	private boolean isCyclicDiscovery = false;
	
	/**
	 * Manual-discovery topics; initEvents() replaces all four of them when the worker is cyclic.
	 */
	private String startedEventTopic = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED";
	private String canceledEventTopic = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED";
	private String failedEventTopic = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED";
	private String finishedEventTopic = "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED";

	@Reference
	private ReadyMultiModeService readyMultiModeService;

	/**
	 * The raw Map casts let the step services be stored as keys without the compiler checking
	 * their types against LinearWorkflowStep.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {

		haltEverything = false;
		
		boolean isCyclicDiscoveryFromProperties = false;
		// Only a real Boolean counts: a missing property, a null map or a String such as "true"
		// all leave the worker non-cyclic.
		if(properties != null) {
			Object isCyclicDiscoveryProp = properties.get("isCyclicDiscovery"); 
			if(isCyclicDiscoveryProp instanceof Boolean) {
				isCyclicDiscoveryFromProperties = (Boolean) isCyclicDiscoveryProp;
			}
		}
		
		isCyclicDiscovery = isCyclicDiscoveryFromProperties;
		
		
		// Each step callable receives the same bundle context.
		BundleContext bc = componentContext.getBundleContext();
		
		// Must come after isCyclicDiscovery is assigned, otherwise the default manual topics would
		// stay in place.
		initEvents();
		
		
		Properties discoveryProperties = new Properties();

		// The step components share this set, so the products they add are the ones run() persists
		// and reports.
		discoveryProperties.put("Products", this.products);
		
		discoveryProgressInfo = new DiscoveryProgressInfo();
		discoveryProperties.put("discoveryInfo", discoveryProgressInfo);
		
		discoveryProperties.put("isCyclicDiscovery", isCyclicDiscoveryFromProperties);

		((Map) steps).put(this.serialNumberDiscoveryService, new SerialNumberStepCallableImpl(bc, serialNumberDiscoveryService, this.products, easyFactory.getProductFactory()));
		// Each factory call creates a new component instance configured with discoveryProperties,
		// so each worker gets its own step services.
		AddressDiscoveryService addressDiscoveryService = (AddressDiscoveryService) ServiceUtils.getNewInstanceFromComponentFactory(
				this.addressDiscoveryStepFactory,
				discoveryProperties);

		((Map) steps).put(addressDiscoveryService, new AddressStepCallableImpl(bc, addressDiscoveryService));

		RfProductsDiscoveryService rfProductsDiscoveryService = (RfProductsDiscoveryService) ServiceUtils.getNewInstanceFromComponentFactory(
				this.rfProductsDiscoveryServiceFactory,
				discoveryProperties);
		((Map) steps).put(rfProductsDiscoveryService, new RfStepCallableImpl(bc, rfProductsDiscoveryService));

		DeviceDescriptionDiscoveryService deviceDescriptionDiscoveryService = (DeviceDescriptionDiscoveryService) ServiceUtils
				.getNewInstanceFromComponentFactory(this.dd2DiscoveryStepImplFactory, discoveryProperties);

		((Map) steps).put(deviceDescriptionDiscoveryService, new DD2StepCallableImpl(bc, deviceDescriptionDiscoveryService));

		ProductVersionNumberStep productVersionNumberServiceImpl = (ProductVersionNumberStep) ServiceUtils
				.getNewInstanceFromComponentFactory(this.productVersionNumberStepImplFactory, discoveryProperties);

		((Map) steps).put(productVersionNumberServiceImpl, new VersionStepCallableImpl(bc, productVersionNumberServiceImpl));

		PreconfigurationService preconfigurationService = (PreconfigurationService) ServiceUtils
				.getNewInstanceFromComponentFactory(this.preconfigurationServiceImplFactory, discoveryProperties);

		((Map) steps).put(preconfigurationService, new PreconfigurationStepCallableImpl(bc, preconfigurationService));
	}

	/**
	 * Switches the four lifecycle topics to the CYCLICDISCOVERY family. It runs once per
	 * activation, and the step-finished topic is never changed.
	 */
	private void initEvents() {
		if(isCyclicDiscovery) {
			
			startedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED";
			canceledEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED";
			failedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED";
			finishedEventTopic = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED";
		}
		
	}

	public void run() {
		
		// Computed before any step runs, so it reflects the installation as it was before this
		// discovery. For example, when persistence holds no products, nothing found in this run is
		// flagged as new.
		boolean flagProductAsNew = !CollectionUtils.isNullOrEmpty(productMemoryService.getProductsFromPersistence(null));
		
		// A worker that is RUNNING, also while a stopped run is still in its step, ignores further
		// run() calls and posts no event.
		if (this.state == DiscoveryState.RUNNING) {
			// already running
			return;
		}

		// Reset after the RUNNING check, so a run() call made during a run keeps a pending cancel.
		haltEverything = false;

		this.state = DiscoveryState.RUNNING;

		logger.debug("run Discovery worker");

		// Clearing in place keeps the step services' references valid; a new collection would be
		// invisible to them.
		this.products.clear();
		discoveryProgressInfo.clear();

		// The start event carries no properties.
		this.eventAdmin.postEvent(new Event(startedEventTopic, (Map<String, ?>) null));

		boolean updateProducts = false;

		// haltEverything is read only here, before a step starts, so a step that is already
		// running is interrupted only through stop() calling currentStep.stop().
		for (Map.Entry<LinearWorkflowStep, Callable<Collection<Product>>> step : steps.entrySet()) {
			// Worker cancelled manually
			if (haltEverything) {
				this.eventAdmin.postEvent(new Event(canceledEventTopic, (Map<String, ?>) null));
				// stop() leaves the state RUNNING until the running step has returned.
				this.state = DiscoveryState.IDLE;
				return;
			}

			// Assigned before start() so that a concurrent stop() can reach the step that is about
			// to run.
			currentStep = step.getKey();

			try {
				logger.debug("start step {0}", currentStep.getClass());

				currentStep.start();

				// Execute the callable of the current step
				logger.debug("call step {0}", currentStep.getClass());

				step.getValue().call();
			} catch (AbstractDiscoveryException ex) {
				// A discovery-specific failure ends the run: the remaining steps are skipped, no
				// finished event is posted, and the event carries the exception code as
				// "errorCode". Unlike the generic branch, the step's own state is not changed.
				this.state = DiscoveryState.FAILED;

				Map<String, String> params = new HashMap<String, String>();
				params.put("errorCode", ex.getExceptionCode().toString());

				this.eventAdmin.postEvent(new Event(failedEventTopic, params));
				logger.error("Error calling step {0}, aborting the process.", currentStep.getClass(), ex);
				return;
			} catch (Exception e) {
				// Any other exception also ends the run, but the failed event carries no
				// parameters and the step itself is marked FAILED.
				currentStep.setState(DiscoveryState.FAILED);
				this.state = DiscoveryState.FAILED;
				this.eventAdmin.postEvent(new Event(failedEventTopic, (Map<String, ?>) null));
				logger.error("Unknown error calling step {0}, aborting the discovery.", currentStep.getClass(), e);
				return;
			}

			
			logger.debug("update products step {0}", currentStep.getClass());
			logger.debug("products size {0}", products.size());
			
			
			// The returned flag is fed back into the next iteration, so once it is true it stays
			// true for the rest of the run.
			updateProducts = updateproductIfNeeded(updateProducts, step);
			
			Map<String, Object> params = new HashMap<String, Object>();
			// Listeners identify the finished step by the fully qualified class name of its
			// service.
			params.put("product.step", currentStep.getClass().getName());
			
			this.eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/STEPFINISHED", params));
		}
		
		flagNewProductsIfNeeded(flagProductAsNew); // discovered products are flagged as new only if the installation
													// already contained products
		// always force the actor to be ready mode
		readyMultiModeService.forceConvertToReadyMode();

		// end of process
		currentStep = null;
		// "New products" are this run's product set; "all products" is read from persistence after
		// the last update and any flagging, so it already includes them.
		FinishedDiscoveryEventMapBuilder finishedDiscoveryEventMapBuilder = new FinishedDiscoveryEventMapBuilder(channelDAO);
		finishedDiscoveryEventMapBuilder.withNewProducts(this.products);
		finishedDiscoveryEventMapBuilder.withAllProducts(productMemoryService.getProductsFromPersistence(null));
		
		this.eventAdmin.postEvent(new Event(finishedEventTopic, finishedDiscoveryEventMapBuilder.build()));

		// Stays FINISHED until finishDiscovery(); because the state is no longer RUNNING, run()
		// can start again without that call.
		this.state = DiscoveryState.FINISHED;

		logger.debug("end Discovery worker");
	}

	/**
	 * @param updateProducts update information in DB or not
	 * @param step           current step
	 * @return whether the products must be persisted after the following steps
	 */
	private boolean updateproductIfNeeded(boolean updateProducts,
			Map.Entry<LinearWorkflowStep, Callable<Collection<Product>>> step) {
		// Serial number, address and RF steps do not persist on their own. From the device
		// description step on, the products are saved after each step, so the version and
		// preconfiguration steps also save.
		if (step.getKey() instanceof DeviceDescriptionDiscoveryService) {
			// from the DD2 step on, products are persisted after each step
			updateProducts = true;
		}
		if (updateProducts) {
			this.productMemoryService.updateDiscoveredProducts(this.products);
		}
		return updateProducts;
	}

	/**
	 * @param flagProductAsNew flag products as new
	 */
	private void flagNewProductsIfNeeded(boolean flagProductAsNew) {
		// After a first discovery on an empty installation nothing is flagged and nothing is saved
		// here; the per-step saves from the device description step on still apply.
		if (flagProductAsNew) {
			flagProductsAsNew(this.products);
			this.productMemoryService.updateDiscoveredProducts(this.products);
		}
	}

	/**
	 * @param productsToFlag products to flag
	 */
	private void flagProductsAsNew(Collection<Product> productsToFlag) {
		// Changes the shared product objects in place; flagNewProductsIfNeeded() saves them right
		// afterwards.
		for (Product p : productsToFlag) {
			p.setNew(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {
		// Has no effect unless a discovery is running. The state stays RUNNING while the current
		// step is still stopping; run() sets it to IDLE when it sees the cancel.
		if (this.state == DiscoveryState.RUNNING) {
			haltEverything = true;
			// currentStep can still be null when stop() comes after run() set RUNNING but before
			// the first step was assigned; the flag then stops the loop before that step starts.
			if (currentStep != null) {
				currentStep.stop();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DiscoveryState getState() {
		return this.state;
	}

	/**
	 * Used only to initialise the products field.
	 */
	private Set<Product> initProductComparator() {
		return new TreeSet<Product>(new Comparator<Product>() {
			@Override
			public int compare(Product o1, Product o2) {
				// The comparison is by string, so serial numbers sort lexicographically: "10"
				// sorts before "9".
				return o1.getSerialNumber().toString().compareTo(o2.getSerialNumber().toString());
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DiscoveryProgressInfo getDiscoveryProgressInfo() {
		// While a DiscoveryStep runs, the step's own progress object is returned instead of the
		// shared one.
		if (currentStep instanceof DiscoveryStep) {
			return ((DiscoveryStep) currentStep).getProgressInfo();
		} else {
			// Clears the step on the shared object before returning it, for example before the
			// first run or after a completed run when currentStep is null.
			this.discoveryProgressInfo.setDiscoveryStep(null);
			return discoveryProgressInfo;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishDiscovery() {
		// Only FINISHED becomes IDLE; a FAILED worker stays FAILED, which run() does not block.
		if (DiscoveryState.FINISHED.equals(state)) {
			state = DiscoveryState.IDLE;
		}

	}

	/**
	 * Bind methods replace the current reference.
	 */
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Each unbind clears the field only when it still holds the instance being unbound. A late
	 * unbind of a service that has already been replaced therefore leaves the newer binding in
	 * place; all unbind methods below follow the same rule.
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		if (this.serialNumberDiscoveryService == serialNumberDiscoveryService) {
			this.serialNumberDiscoveryService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO dao) {
		this.channelDAO = dao;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	protected void unbindProductMemoryService(ProductMemoryService productMemoryService) {
		if (this.productMemoryService == productMemoryService) {
			this.productMemoryService = null;
		}
	}

	protected void bindAddressDiscoveryStepFactory(ComponentFactory addressDiscoveryStepFactory) {
		this.addressDiscoveryStepFactory = addressDiscoveryStepFactory;
	}

	protected void unbindAddressDiscoveryStepFactory(ComponentFactory addressDiscoveryStepFactory) {
		if (this.addressDiscoveryStepFactory == addressDiscoveryStepFactory) {
			this.addressDiscoveryStepFactory = null;
		}
	}

	protected void bindRfProductsDiscoveryServiceFactory(ComponentFactory rfProductsDiscoveryServiceFactory) {
		this.rfProductsDiscoveryServiceFactory = rfProductsDiscoveryServiceFactory;
	}

	protected void unbindRfProductsDiscoveryServiceFactory(ComponentFactory rfProductsDiscoveryServiceFactory) {
		if (this.rfProductsDiscoveryServiceFactory == rfProductsDiscoveryServiceFactory) {
			this.rfProductsDiscoveryServiceFactory = null;
		}
	}

	protected void bindDd2DiscoveryStepImplFactory(ComponentFactory dd2DiscoveryStepImplFactory) {
		this.dd2DiscoveryStepImplFactory = dd2DiscoveryStepImplFactory;
	}

	protected void unbindDd2DiscoveryStepImplFactory(ComponentFactory dd2DiscoveryStepImplFactory) {
		if (this.dd2DiscoveryStepImplFactory == dd2DiscoveryStepImplFactory) {
			this.dd2DiscoveryStepImplFactory = null;
		}
	}

	protected void bindProductVersionNumberStepImplFactory(ComponentFactory productVersionNumberStepImplFactory) {
		this.productVersionNumberStepImplFactory = productVersionNumberStepImplFactory;
	}

	protected void unbindProductVersionNumberStepImplFactory(ComponentFactory productVersionNumberStepImplFactory) {
		if (this.productVersionNumberStepImplFactory == productVersionNumberStepImplFactory) {
			this.productVersionNumberStepImplFactory = null;
		}
	}

	protected void bindPreconfigurationServiceImplFactory(ComponentFactory preconfigurationServiceImplFactory) {
		this.preconfigurationServiceImplFactory = preconfigurationServiceImplFactory;
	}

	protected void unbindPreconfigurationServiceImplFactory(ComponentFactory preconfigurationServiceImplFactory) {
		if (this.preconfigurationServiceImplFactory == preconfigurationServiceImplFactory) {
			this.preconfigurationServiceImplFactory = null;
		}
	}

	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(EasyFactory easyFactory) {
		if (this.easyFactory == easyFactory) {
			this.easyFactory = null;
		}
	}

	protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
		this.readyMultiModeService = readyMultiModeService;
	}

	protected void unbindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
		if (this.readyMultiModeService == readyMultiModeService) {
			this.readyMultiModeService = null;
		}
	}
}
