/*
 * Runs product discovery repeatedly while cyclic discovery is enabled and an automatic period is
 * open. Enabling persists the flag, opens the period by registering a timer listener and creates a
 * single-thread scheduler that, after a one-minute delay and then with cyclicDiscoveryPeriod ms
 * between runs, hands one reused worker to the product executor. When the timer reports the
 * period's end, the period flag is cleared and AUTOMATIC_PERIOD_ENDED is sent; the next scheduled
 * run then finds the period closed and shuts the scheduler down. Other cyclic discovery events
 * remove the worker from the executor and record the completion time. Configuration changes are
 * persisted before in-memory state changes and are announced with an UPDATED event.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.easy.installation.model.CyclicDiscoveryConfiguration;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.txa100.easy.dao.CyclicDiscoveryDAO;
import com.welvera.txa100.easy.installation.discovery.CyclicDiscoveryManager;
import com.welvera.txa100.easy.installation.discovery.ProductDiscoveryWorker;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.services.ServiceUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the cyclic product discovery. When enabled, a discovery
 * is launched each cyclicDiscoveryPeriod during an automatic period of
 * CYCLIC_DISCOVERY_EXECUTION_PERIOD; after that the scheduler stops. The
 * automatic period can be activated again or extended over the time.
 */
@Component
@Service
@Properties({ @Property(name = "event.topics", value = "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/*") })
public class CyclicDiscoveryManagerImpl extends AbstractAsyncEventHandler implements TimerListener, CyclicDiscoveryManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	// Length of one automatic period: 1 × 20 × 60 × 1000 = 1,200,000 ms, i.e. 20 minutes, passed
	// to the timer each time a period is opened or extended.
	private static final long CYCLIC_DISCOVERY_EXECUTION_PERIOD = 1 * 20 * 60L * 1000L;
	// Identifier used both to register and to remove this timer listener; timer() reacts only to
	// callbacks carrying this value.
	private static final int CYCLIC_DISCOVERY_LISTENER_EVENT_ID = 1000;

	// 60,000 ms before the first run after a scheduler is created, so each enable or period change
	// waits one minute before discovering.
	private static final long INITIAL_DELAY = 1 * 60 * 1000L; // ms

	@Reference
	private CyclicDiscoveryDAO cyclicDiscoveryDAO;
	@Reference
	private ServiceExecutor productExecutorService;

	@Reference(name = "referenceDiscovery", target = "(component.factory=productDiscoveryWorker)")
	private ComponentFactory productDiscoveryWorkerFactory;
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;
	@Reference
	private Timer timer;

	// Null means nothing is scheduled; activateOrExtendAutomaticCyclicDiscoveryPeriod relies on
	// that to decide whether to create a scheduler.
	private ScheduledExecutorService cyclicDiscoveryService;
	// Created on the first scheduled run and reused by every later run; handled events remove it
	// from the executor but never clear this field.
	private ProductDiscoveryWorker productCyclicDiscoveryWorker;
	private DateTime lastCyclicDiscoveryDate = null;
	// Scheduled runs that find this false shut the scheduler down instead of starting a worker.
	private boolean automaticCyclicDiscoveryPeriodInProgress = false;
	private boolean isCyclicDiscoveryEnabled = false;
	// Milliseconds between runs; null or a value of zero or less makes scheduleCyclicDiscovery
	// create no scheduler.
	private Long cyclicDiscoveryPeriod = null;
	private Runnable cyclicDiscoveryRunnable;

	@Activate
	protected void activate(BundleContext bc) {
		// Only loads configuration and schedules nothing. Without a stored configuration, cyclic
		// discovery starts disabled with a default period of 10 × 60 × 1000 = 600,000 ms.
		CyclicDiscoveryConfiguration configuration = cyclicDiscoveryDAO.find();
		isCyclicDiscoveryEnabled = (configuration == null) ? false : configuration.isEnableCyclicDiscovery();
		cyclicDiscoveryPeriod = (configuration == null) ? 10 * 60 * 1000L : configuration.getCyclicDiscoveryPeriod();

		cyclicDiscoveryRunnable = getCyclicDiscoveryRunnable();

	}

	protected Runnable getCyclicDiscoveryRunnable() {
		// launch a cyclic discovery in its own thread
		Runnable cyclicDiscoveryRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isCyclicDiscoveryEnabled) {
					return;
				}
				// The scheduler keeps firing after the period closes; this check is what stops it,
				// on the first run after the period ended.
				if (!automaticCyclicDiscoveryPeriodInProgress) {
					logger.error("Automatic cyclic discovery period is closed. No cyclic discovery process will be launched.");
					stopCyclicDiscoveryService();
					return;
				}

				if (productCyclicDiscoveryWorker == null) {
					productCyclicDiscoveryWorker = getProductDiscoveryWorker(true);
				}
				productExecutorService.start(productCyclicDiscoveryWorker);
			}
		};

		return cyclicDiscoveryRunnable;
	}

	@Deactivate
	protected void deactivate() {
		clean();
	}

	@Override
	public void clean() {
		// Closes the period and shuts the scheduler down with a bounded wait; the enabled flag and
		// the persisted configuration are left unchanged.
		finishedAutomaticCyclicDiscoveryPeriod();
		releaseCyclicDiscoveryService();
	}

	@Override
	public synchronized void setCyclicDiscoveryPeriod(Long cyclicDiscoveryPeriod) throws ProductException {
		// The period is persisted first; if that fails a ProductException is thrown and the
		// current schedule and in-memory period stay as they were.
		try {
			cyclicDiscoveryDAO.updateDiscoveryPeriod(cyclicDiscoveryPeriod);
		} catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}
		// The old scheduler is discarded so the new period applies from a fresh start, e.g.
		// 300,000 ms gives a first run after one minute and five-minute gaps after that; when
		// disabled no new scheduler is created.
		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			cyclicDiscoveryService = null;
		}
		this.cyclicDiscoveryPeriod = cyclicDiscoveryPeriod;
		scheduleCyclicDiscovery();
		sendEventUpdateCyclicDiscovery();
	}

	private void sendEventUpdateCyclicDiscovery() {
		Map<String, Object> properties = new HashMap<String, Object>();
		// Receivers learn the current enabled flag; this class also receives the UPDATED topic and
		// ignores it.
		properties.put("cyclic.discovery.activate", isCyclicDiscoveryEnabled);
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED", properties));
	}

	@Override
	public void disableCyclicDiscovery() throws ProductException {
		try {
			// Persisted first; a persistence failure throws before the flag, the period or the
			// scheduler are touched.
			cyclicDiscoveryDAO.enableCyclicDiscovery(false);
		} catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}
		isCyclicDiscoveryEnabled = false;
		finishedAutomaticCyclicDiscoveryPeriod();

		// stop the scheduled discovery
		stopCyclicDiscoveryService();

		sendEventUpdateCyclicDiscovery();
	}

	@Override
	public void enableCyclicDiscovery() throws ProductException {
		try {
			cyclicDiscoveryDAO.enableCyclicDiscovery(true);
		} catch (PersistenceException e) {
			throw new ProductException(e.getMessage(), e, ProductExceptionCode.BUNDLE_ERROR);
		}

		// stop the scheduled discovery before scheduling it again
		stopCyclicDiscoveryService();
		isCyclicDiscoveryEnabled = true;
		// This method schedules only when no scheduler exists, so the stop above is what restarts
		// the schedule with the one-minute initial delay; the flag must already be true or it
		// returns at once.
		activateOrExtendAutomaticCyclicDiscoveryPeriod();
		sendEventUpdateCyclicDiscovery();
	}

	@Override
	public Long getCyclicDiscoveryPeriod() {
		return cyclicDiscoveryPeriod;
	}

	@Override
	public boolean isCyclicDiscoveryEnabled() {
		return isCyclicDiscoveryEnabled;
	}

	// Does nothing while disabled. Otherwise reopens the period and registers the timer listener
	// again with CYCLIC_DISCOVERY_EXECUTION_PERIOD; an existing scheduler is kept, so extending
	// does not shift run times. Without a bound timer the period opens but no timer callback
	// closes it.
	public void activateOrExtendAutomaticCyclicDiscoveryPeriod() {
		if (!isCyclicDiscoveryEnabled) {
			return;
		}
		automaticCyclicDiscoveryPeriodInProgress = true;
		if (timer != null) {
			timer.addNotifyListener(this, 1, 2, CYCLIC_DISCOVERY_EXECUTION_PERIOD, CYCLIC_DISCOVERY_LISTENER_EVENT_ID);
		}

		if (cyclicDiscoveryService == null) {
			scheduleCyclicDiscovery();
		}
	}

	@Override
	public DateTime getLastCyclicDiscoveryDate() {
		return lastCyclicDiscoveryDate;
	}

	/**
	 * Any cyclic discovery event other than STARTED, UPDATED and
	 * AUTOMATIC_PERIOD_ENDED indicates that the discovery process terminated
	 * (normally or not).
	 */

	@Override
	public void doHandleEvent(Event event) {
		String eventTopic = event.getTopic();
		// STARTED, UPDATED and AUTOMATIC_PERIOD_ENDED share the subscribed topic prefix but do not
		// mean a run finished, so they are ignored.
		if ("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED".equals(eventTopic) || "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED".equals(eventTopic) || "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED".equals(eventTopic)) {
			return;
		}

		// The worker field is kept, so the next scheduled run starts the same instance again; the
		// time recorded here is what getLastCyclicDiscoveryDate returns.
		productExecutorService.remove(productCyclicDiscoveryWorker);
		lastCyclicDiscoveryDate = new DateTime();
	}

	// Each call creates a new component instance, passing the boolean as its isCyclicDiscovery
	// property; this class always passes true.
	private ProductDiscoveryWorker getProductDiscoveryWorker(boolean cyclicDiscovery) {
		java.util.Properties factoryProps = new java.util.Properties();
		factoryProps.put("isCyclicDiscovery", cyclicDiscovery);

		return (ProductDiscoveryWorker) ServiceUtils.getNewInstanceFromComponentFactory(productDiscoveryWorkerFactory, factoryProps);
	}

	// Timer listeners management (timer to control the automatic cyclic
	// discovery period)
	// It is activated or extended by
	// activateOrExtendAutomaticCyclicDiscoveryPeriod()
	private void finishedAutomaticCyclicDiscoveryPeriod() {
		// Removing the listener stops a later expiry callback; the scheduler is left alone here
		// and is stopped either by the caller or by the next run seeing the closed period.
		if (timer != null) {
			timer.removeListener(this, CYCLIC_DISCOVERY_LISTENER_EVENT_ID);
		}
		automaticCyclicDiscoveryPeriodInProgress = false;
	}

	private void scheduleCyclicDiscovery() {
		if (!isCyclicDiscoveryEnabled) {
			return;
		}
		// executed each cyclicDiscoveryPeriod ms
		if (cyclicDiscoveryPeriod != null && cyclicDiscoveryPeriod > 0) {
			// With fixed delay each gap is counted from the end of the previous runnable call;
			// with 600,000 ms runs come about 1, 11 and 21 minutes after scheduling, as long as
			// the period stays open.
			cyclicDiscoveryService = Executors.newScheduledThreadPool(1);
			cyclicDiscoveryService.scheduleWithFixedDelay(cyclicDiscoveryRunnable, INITIAL_DELAY, cyclicDiscoveryPeriod, TimeUnit.MILLISECONDS);
		}
	}

	public DateTime getLastDiscoveryDate() {
		// Comes from the serial-number discovery service, unlike getLastCyclicDiscoveryDate, which
		// only tracks cyclic runs handled here.
		return serialNumberDiscoveryService.getLastDiscoveryDate();
	}

	private void stopCyclicDiscoveryService() {
		// Interrupts running tasks without waiting; releaseCyclicDiscoveryService is the variant
		// that waits.
		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			cyclicDiscoveryService = null;
		}
	}

	@Override
	public void timer(int timerEventType) {
		if (timerEventType == CYCLIC_DISCOVERY_LISTENER_EVENT_ID) {
			// timer expired
			finishedAutomaticCyclicDiscoveryPeriod();
			// sendEvent delivers synchronously and with no properties; this class's own handler
			// also receives this topic and ignores it.
			eventAdmin.sendEvent(new Event("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED", (Map) null));
		}
	}

	private void releaseCyclicDiscoveryService() {
		if (cyclicDiscoveryService != null) {
			cyclicDiscoveryService.shutdownNow();
			try {
				// Waits at most two seconds; the field is cleared even if tasks are still running
				// or the wait is interrupted.
				cyclicDiscoveryService.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.error("Error during termination of cyclicDiscoveryProcess", e);
			}
			cyclicDiscoveryService = null;
		}
	}

	protected void bindCyclicDiscoveryDAO(CyclicDiscoveryDAO cyclicDiscoveryDAO) {
		this.cyclicDiscoveryDAO = cyclicDiscoveryDAO;
	}

	// Each unbind clears its field only while it still holds the instance being unbound, so
	// unbinding an older service after a newer one was bound keeps the newer one.
	protected void unbindCyclicDiscoveryDAO(CyclicDiscoveryDAO dao) {
		if (this.cyclicDiscoveryDAO == dao) {
			this.cyclicDiscoveryDAO = null;
		}
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor executor) {
		if (this.productExecutorService == executor) {
			this.productExecutorService = null;
		}
	}

	protected void bindReferenceDiscovery(ComponentFactory productDiscoveryWorkerFactory) {
		this.productDiscoveryWorkerFactory = productDiscoveryWorkerFactory;
	}

	protected void unbindReferenceDiscovery(ComponentFactory factory) {
		if (this.productDiscoveryWorkerFactory == factory) {
			this.productDiscoveryWorkerFactory = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
		if (this.serialNumberDiscoveryService == admin) {
			this.serialNumberDiscoveryService = null;
		}
	}

	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

}
