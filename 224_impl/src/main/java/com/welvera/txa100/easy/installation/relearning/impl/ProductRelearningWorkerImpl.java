/*
 * Runs a product relearning as an ordered list of steps, each created from an OSGi component
 * factory. run() must call initRelearning, runSteps and terminateRelearning in that order: the
 * first resets the state and builds the steps, the second executes them and stores the products
 * after each one, and the last sets the final state, posts the outcome event and saves the record
 * through the relearning DAO. Every step receives the same properties, so all steps fill one
 * shared product set and one progress info object. stop(), also triggered by a media-disconnected
 * event, sets haltEverything, which the step loop checks before each step.
 */
package com.welvera.txa100.easy.installation.relearning.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.exception.AbstractDiscoveryException;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.easy.installation.model.MappableRelearningImpl;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.common.RunnableManager;
import com.welvera.knxng.services.installation.ReadyMultiModeService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.RelearningDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.installation.discovery.FinishedDiscoveryEventMapBuilder;
import com.welvera.txa100.easy.installation.relearning.GenericLinearStepCallableImpl;
import com.welvera.txa100.easy.installation.relearning.ProductRelearningWorker;
import com.welvera.txa100.easy.installation.relearning.impl.step.TpProductChannelRelearningStep;
import com.welvera.txa100.easy.installation.relearning.step.ScanningStep;
import com.welvera.txa100.rf.workflow.RelearningStep;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come from the productRelearningWorker component factory; activate reads the thread
 * count from the factory properties and registers the instance as an event handler.
 */
@Component(factory = "productRelearningWorker")
public class ProductRelearningWorkerImpl extends AbstractAsyncEventHandler implements ProductRelearningWorker {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The same set object is handed to every step through the properties, so it is cleared between
	 * runs and never replaced.
	 */
	private Collection<Product> relearnedProducts = new HashSet<Product>();
	/**
	 * Insertion order of the LinkedHashMap is the execution order in runSteps; each key is a step
	 * instance and each value wraps that step as a callable.
	 */
	private Map<RelearningStep, Callable<Collection<Product>>> steps = new LinkedHashMap<RelearningStep, Callable<Collection<Product>>>();
	/**
	 * Written into the step properties by buildProperties; setThreadCount may also push a new
	 * value into a running TP channel step.
	 */
	private int threadCount;

	private DateTime lastRelearningDate = null;
	private ServiceRegistration serviceRegistration;

	/**
	 * A RUNNING state makes run() return at once; onFailure sets FAILED, stop sets CANCELED,
	 * terminateRelearning sets the final state, and finishRelearning moves FINISHED back to IDLE.
	 */
	private DiscoveryState state = DiscoveryState.IDLE;
	private RelearningStep currentStep;

	/**
	 * Progress info of the step that threw; initRelearning resets it to null.
	 */
	private RelearningProgressInfo failedProgressInfo;
	private RelearningProgressInfo relearningProgressInfo;
	/**
	 * Set by stop(); runSteps checks it before each step, and terminateRelearning reports a
	 * cancellation when it is set.
	 */
	private boolean haltEverything = false;

	@Reference
	private LocationsService locationsService;

	@Reference
	private KnxCouplerDAO couplerDAO;

	@Reference
	private ProductMemoryService productService;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ChannelDAO channelDAO;

	@Reference(target = "(component.factory=InitializerRelearningStepFactory)")
	private ComponentFactory initializerRelearningStepFactory;

	@Reference(target = "(component.factory=RfProductRelearningStepFactory)")
	private ComponentFactory rfProductRelearningStepFactory;

	@Reference(target = "(component.factory=TpProductChannelRelearningStepFactory)")
	private ComponentFactory tpProductChannelRelearningStepFactory;

	@Reference(target = "(component.factory=RfProductChannelRelearningStepFactory)")
	private ComponentFactory rfProductChannelRelearningStepFactory;

	@Reference(target = "(component.factory=GroupLinkRelearningStepFactory)")
	private ComponentFactory groupLinkRelearningStepFactory;

	@Reference(target = "(component.factory=ConsolidationRelearningStepFactory)")
	private ComponentFactory consolidationRelearningStepFactory;

	@Reference(target = "(component.factory=ValidationRelearningStepFactory)")
	private ComponentFactory validationRelearningStepFactory;

	@Reference
	private RelearningDAO relearningDAO;

	/**
	 * Set to true when persistence already held products at the start of the run;
	 * terminateRelearning then marks the relearned products as new.
	 */
	private boolean flagProductAsNew;

	@Reference
	private ReadyMultiModeService readyMultiModeService;

	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		this.threadCount = RunnableManager.getThreadCount(properties);
		this.haltEverything = false;
		registerEvent(componentContext.getBundleContext());
	}

	/**
	 * The null check keeps one registration per instance; deactivate unregisters it and resets the
	 * field.
	 */
	private void registerEvent(BundleContext bc) {
		if (serviceRegistration == null) {
			Dictionary<String, Object> dict = new Hashtable<String, Object>();
			// Must match the topic tested in doHandleEvent, or a disconnection would not cancel
			// the run.
			String[] topics = new String[] { "com/welvera/knxng/services/media/disconnected" };
			dict.put(EventConstants.EVENT_TOPIC, topics);
			serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
		}
	}

	@Deactivate
	protected void deactivate() {
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}
	}

	/**
	 * Within one run, every factory call gets the same properties object, so all steps share the
	 * product set and progress info.
	 */
	private void addStep(ComponentFactory factory, Properties properties) {
		RelearningStep step = (RelearningStep) ServiceUtils.getNewInstanceFromComponentFactory(factory, properties);
		steps.put(step, new GenericLinearStepCallableImpl(step));
	}

	private void initWorkerSteps() {
		this.steps.clear();
		// Created before buildProperties so that the properties carry this run's progress info,
		// not the previous run's.
		relearningProgressInfo = new RelearningProgressInfo();

		Properties relearningProperties = buildProperties();
		addStep(initializerRelearningStepFactory, relearningProperties);

		// The two RF steps are added only when a coupler is available; the remaining steps are
		// added on every run.
		if (couplerDAO.isCouplerAvailable()) {
			addStep(rfProductRelearningStepFactory, relearningProperties);
			addStep(rfProductChannelRelearningStepFactory, relearningProperties);
		}

		addStep(tpProductChannelRelearningStepFactory, relearningProperties);
		addStep(groupLinkRelearningStepFactory, relearningProperties);
		addStep(consolidationRelearningStepFactory, relearningProperties);
		addStep(validationRelearningStepFactory, relearningProperties);
	}

	/**
	 * Steps read their input from the "Products" and "relearningInfo" keys and the thread count
	 * stored by RunnableManager.
	 */
	private Properties buildProperties() {
		Properties relearningProperties = new Properties();
		relearningProperties.put("Products", relearnedProducts);
		RunnableManager.setThreadCount(relearningProperties, threadCount);

		relearningProperties.put("relearningInfo", relearningProgressInfo);
		return relearningProperties;
	}

	/**
	 * The RUNNING check blocks a new call only after an earlier run has passed initRelearning; the
	 * phases depend on each other because terminateRelearning reads the state and products left by
	 * runSteps and then clears them.
	 */
	public void run() {
		if (state == DiscoveryState.RUNNING) {
			return;
		}
		long start = System.nanoTime();
		initRelearning();
		runSteps();
		terminateRelearning();
		logger.debug("end Relearning worker");
		// Elapsed time in nanoseconds.
		logger.debug("Time relearning" + (System.nanoTime() - start));
	}

	/**
	 * Products are flagged and persisted before the outcome is chosen, so the flags are also
	 * written after a cancellation or failure; every branch then stamps the date, saves the record
	 * and clears the worker.
	 */
	protected void terminateRelearning() {
		flagNewProductsIfNeeded();
		// Reached also after a step failure. A failed run does not set haltEverything; it keeps
		// the FAILED state and event set by onFailure. Otherwise the state is taken from the
		// product states.
		if (haltEverything) {
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED",
					(Map) null));
			state = DiscoveryState.CANCELED;
		} else if (state == DiscoveryState.FAILED) {
			currentStep = null;
		} else {
			FinishedDiscoveryEventMapBuilder finishedDiscoveryEventMapBuilder = new FinishedDiscoveryEventMapBuilder(
					channelDAO);
			finishedDiscoveryEventMapBuilder.withNewProducts(relearnedProducts);
			// The event map lists the products found in this run and the full persisted product
			// list.
			finishedDiscoveryEventMapBuilder.withAllProducts(productService.getProductsFromPersistence(null));

			String topic = null;
			// A single KO product fails the whole run; an empty product set counts as success.
			if (isRelearningSuccessful(relearnedProducts)) {
				// Ready mode is forced only after a successful run.
				readyMultiModeService.forceConvertToReadyMode();
				topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED";
				state = DiscoveryState.FINISHED;
			} else {
				topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED";
				state = DiscoveryState.FAILED;
			}
			eventAdmin.postEvent(new Event(topic, finishedDiscoveryEventMapBuilder.build()));
			currentStep = null;
		}
		// The date is stamped in every branch, including cancellation and failure.
		lastRelearningDate = new DateTime();
		saveRelearningInConfiguration();
		// Runs after the save, because getMappableRelearning reads the current run's fields.
		clearWorker();
	}

	/**
	 * Example: products in states OK, OK and KO give false at the third product; with no products
	 * the loop is skipped and the result is true.
	 */
	private boolean isRelearningSuccessful(Collection<Product> relearnedProducts) {
		for (Product product : relearnedProducts) {
			if (RelearningState.KO.equals(product.getRelearningState())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Before each step, its state is reset to IDLE, then start() and the callable's call() run in
	 * turn; any exception hands over to onFailure and ends the loop, so later steps never run.
	 */
	protected void runSteps() {
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED", (Map) null));
		Iterator<Map.Entry<RelearningStep, Callable<Collection<Product>>>> stepIterator = steps.entrySet().iterator();
		// The flag is read only between steps; a step that is already running is interrupted by
		// stop() calling currentStep.stop().
		while (stepIterator.hasNext() && !haltEverything) {
			Map.Entry<RelearningStep, Callable<Collection<Product>>> step = stepIterator.next();
			currentStep = step.getKey();
			currentStep.setState(DiscoveryState.IDLE);

			try {
				logger.debug("start step {0}", currentStep.getClass());
				currentStep.start();
				logger.debug("call step {0}", currentStep.getClass());
				step.getValue().call();
				logger.debug("List size step {0}", relearnedProducts.size());
			} catch (AbstractDiscoveryException ex) {
				// The exception's code becomes the errorCode of the FAILED event.
				onFailure(ex, ex.getExceptionCode().toString());
				// Returning skips the product update and the STEPFINISHED event for the failed
				// step; run() still calls terminateRelearning afterwards.
				return;
			} catch (Exception e) {
				this.onFailure(e, "Unknow error");
				return;
			}

			logger.debug("update products step {0}", currentStep.getClass());
			logger.debug("products size {0}", relearnedProducts.size());
			// Products found so far are stored after every step that succeeds, before the next
			// step starts.
			productService.updateDiscoveredProducts(relearnedProducts);
			Map<String, Object> params = new HashMap<>();
			params.put("product.step", currentStep.getClass().getName());
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/STEPFINISHED", params));
		}
	}

	protected void initRelearning() {
		// Computed before the run changes anything. Example: with 5 stored products the flag is
		// true and this run's products are marked new at the end; with none stored nothing is
		// flagged.
		flagProductAsNew = !CollectionUtils.isNullOrEmpty(productService.getProductsFromPersistence(null));
		state = DiscoveryState.RUNNING;
		haltEverything = false;
		relearnedProducts.clear();
		// Checked before any save in this run creates the relearning record, so the locations tree
		// is reset only when no record exists yet.
		if (isFirstRelearning()) {
			locationsService.resetLocationsTree();
		}
		// Steps are built after the product set is cleared, since every step shares that same set.
		initWorkerSteps();
		this.failedProgressInfo = null;
		this.currentStep = null;
	}

	private boolean isFirstRelearning() {
		return relearningDAO.get() == null;
	}

	/**
	 * DAO errors are logged and swallowed, so termination and stop() continue after a failed save.
	 */
	private void saveRelearningInConfiguration() {
		try {
			relearningDAO.update(getMappableRelearning());
		} catch (DAOException e) {
			logger.error("error while persisting relearning information", e);
		}
	}

	/**
	 * Reuses the stored record or creates a new one. Step progress is written first and then
	 * replaced by relearningProgressInfo when that is set; failure info is written only when
	 * present, so an earlier value is not overwritten with null.
	 */
	private MappableRelearning getMappableRelearning() {
		MappableRelearning relearning = relearningDAO.get();
		if (relearning == null) {
			relearning = new MappableRelearningImpl();
		}
		relearning.setLastRelearningDate(lastRelearningDate);
		relearning.setState(state);
		relearning.setRelearningProgressInfo(currentStep == null ? null : currentStep.getProgressInfo());
		if (failedProgressInfo != null) {
			relearning.setRelearningFailedInfo(failedProgressInfo);
		}
		if (relearningProgressInfo != null) {
			relearning.setRelearningProgressInfo(relearningProgressInfo);
		}
		return relearning;
	}

	/**
	 * Empties the collections but keeps the objects, so the next run reuses the same product set.
	 */
	private void clearWorker() {
		steps.clear();
		relearnedProducts.clear();
	}

	/**
	 * Persists again because the flags are set after the last step's update.
	 */
	private void flagNewProductsIfNeeded() {
		if (flagProductAsNew) {
			flagProductsAsNew(relearnedProducts);
			productService.updateDiscoveredProducts(relearnedProducts);
		}
	}

	private void flagProductsAsNew(Collection<Product> productsToFlag) {
		for (Product p : productsToFlag) {
			p.setNew(true);
		}
	}

	/**
	 * Needs a non-null currentStep, which runSteps has set before any step can throw. The FAILED
	 * state set here makes terminateRelearning keep the failure instead of computing a result from
	 * the products.
	 */
	public void onFailure(Exception ex, String errorCode) {
		state = DiscoveryState.FAILED;
		failedProgressInfo = currentStep.getProgressInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("errorCode", errorCode);
		// The event carries the failed step as its integer value from the progress info.
		params.put("relearningfailedstep", failedProgressInfo.getRelearningStep().getIntValue());
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED", params));
		logger.error("Error calling step {0}, aborting the process.", currentStep.getClass(), ex);
	}

	/**
	 * A media disconnection cancels a running relearning; other topics are ignored.
	 */
	public void doHandleEvent(Event event) {
		if ("com/welvera/knxng/services/media/disconnected".equals(event.getTopic())) {
			stop();
		}
	}

	/**
	 * Only scanning steps react; for any other step, or no step, this does nothing.
	 */
	@Override
	public void stopScanning() {
		if (currentStep instanceof ScanningStep) {
			((ScanningStep) currentStep).stopScanning(true);
		}

	}

	/**
	 * Only a RUNNING relearning is stopped: the CANCELED state is saved first, then the halt flag
	 * stops the loop before the next step, and the current step is told to stop.
	 */
	@Override
	public void stop() {
		if (state == DiscoveryState.RUNNING) {
			state = DiscoveryState.CANCELED;
			saveRelearningInConfiguration();
			haltEverything = true;
			if (currentStep != null) {
				currentStep.stop();
			}
		}
	}

	public DiscoveryState getState() {
		return state;
	}

	/**
	 * During a run the record is built live from the current fields without being saved; outside a
	 * run the stored record is returned.
	 */
	@Override
	public MappableRelearning getRelearningInfo() {
		if (currentStep != null) {
			return getMappableRelearning();
		} else {
			return relearningDAO.get();
		}
	}

	/**
	 * Only FINISHED goes back to IDLE and is saved; FAILED and CANCELED stay as they are.
	 */
	@Override
	public void finishRelearning() {
		if (DiscoveryState.FINISHED.equals(state)) {
			state = DiscoveryState.IDLE;
			saveRelearningInConfiguration();
		}
	}

	/**
	 * The new count always applies to the next run; it reaches the running step only when that
	 * step is the TP channel step.
	 */
	@Override
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
		if (currentStep instanceof TpProductChannelRelearningStep) {
			((TpProductChannelRelearningStep) currentStep).setThreadCount(threadCount);
		}
	}

	/**
	 * Uses the class name, so every instance of this worker shares the same key.
	 */
	public String getExclusiveOperationKey() {
		return getClass().getName();
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	/**
	 * Each unbind clears the field only when the instance being removed is the bound one, so a
	 * replacement bound earlier is kept.
	 */
	protected void unbindLocationsService(LocationsService service) {
		if (locationsService == service)
			locationsService = null;
	}

	protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
		this.couplerDAO = couplerDAO;
	}

	protected void unbindCouplerDAO(KnxCouplerDAO dao) {
		if (couplerDAO == dao)
			couplerDAO = null;
	}

	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}

	protected void unbindProductService(ProductMemoryService service) {
		if (productService == service)
			productService = null;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin)
			eventAdmin = null;
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao)
			channelDAO = null;
	}

	protected void bindInitializerRelearningStepFactory(ComponentFactory initializerRelearningStepFactory) {
		this.initializerRelearningStepFactory = initializerRelearningStepFactory;
	}

	protected void unbindInitializerRelearningStepFactory(ComponentFactory factory) {
		if (initializerRelearningStepFactory == factory)
			initializerRelearningStepFactory = null;
	}

	protected void bindRfProductRelearningStepFactory(ComponentFactory rfProductRelearningStepFactory) {
		this.rfProductRelearningStepFactory = rfProductRelearningStepFactory;
	}

	protected void unbindRfProductRelearningStepFactory(ComponentFactory factory) {
		if (rfProductRelearningStepFactory == factory)
			rfProductRelearningStepFactory = null;
	}

	protected void bindTpProductChannelRelearningStepFactory(ComponentFactory tpProductChannelRelearningStepFactory) {
		this.tpProductChannelRelearningStepFactory = tpProductChannelRelearningStepFactory;
	}

	protected void unbindTpProductChannelRelearningStepFactory(ComponentFactory factory) {
		if (tpProductChannelRelearningStepFactory == factory)
			tpProductChannelRelearningStepFactory = null;
	}

	protected void bindRfProductChannelRelearningStepFactory(ComponentFactory rfProductChannelRelearningStepFactory) {
		this.rfProductChannelRelearningStepFactory = rfProductChannelRelearningStepFactory;
	}

	protected void unbindRfProductChannelRelearningStepFactory(ComponentFactory factory) {
		if (rfProductChannelRelearningStepFactory == factory)
			rfProductChannelRelearningStepFactory = null;
	}

	protected void bindGroupLinkRelearningStepFactory(ComponentFactory groupLinkRelearningStepFactory) {
		this.groupLinkRelearningStepFactory = groupLinkRelearningStepFactory;
	}

	protected void unbindGroupLinkRelearningStepFactory(ComponentFactory factory) {
		if (groupLinkRelearningStepFactory == factory)
			groupLinkRelearningStepFactory = null;
	}

	protected void bindConsolidationRelearningStepFactory(ComponentFactory consolidationRelearningStepFactory) {
		this.consolidationRelearningStepFactory = consolidationRelearningStepFactory;
	}

	protected void unbindConsolidationRelearningStepFactory(ComponentFactory factory) {
		if (consolidationRelearningStepFactory == factory)
			consolidationRelearningStepFactory = null;
	}

	protected void bindValidationRelearningStepFactory(ComponentFactory validationRelearningStepFactory) {
		this.validationRelearningStepFactory = validationRelearningStepFactory;
	}

	protected void unbindValidationRelearningStepFactory(ComponentFactory factory) {
		if (validationRelearningStepFactory == factory)
			validationRelearningStepFactory = null;
	}

	protected void bindRelearningDAO(RelearningDAO relearningDAO) {
		this.relearningDAO = relearningDAO;
	}

	protected void unbindRelearningDAO(RelearningDAO dao) {
		if (relearningDAO == dao)
			relearningDAO = null;
	}

	protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
		this.readyMultiModeService = readyMultiModeService;
	}

	protected void unbindReadyMultiModeService(ReadyMultiModeService service) {
		if (readyMultiModeService == service)
			readyMultiModeService = null;
	}

}
