/*
 * Runs serial-number discovery on the KNX bus. start connects the bus and returns IDLE; the caller
 * then runs this object on another thread. run goes through each profile in turn: it registers the
 * APCI handler with that profile's event filter, sends the discovery request and sleeps for the
 * configured duration. Received frames go through onCemiFrameReceived to the persister. The
 * persister and a separate consumer thread are given the same bounded queue, and finishDiscovery
 * waits for that queue to drain before posting the final state. The shared continueThread flag
 * lets stop, request error events and failed requests end the profile loop early.
 */
package com.welvera.easy.services.productdiscovery.impl;

import com.google.common.base.Preconditions;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.easy.services.productdiscovery.ProfileDiscoveryConfiguration;
import com.welvera.easy.services.productdiscovery.exceptions.SerialNumberDiscoveryException;
import com.welvera.easy.services.productdiscovery.manager.DiscoveryManager;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.welvera.easy.services.productdiscovery.profile.impl.TpSecDiscovery;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.requestresponse.provider.SerialNumberRequestFactory;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base methods used for product discovery. Listens and persists APCI service
 * events to the profile bricks
 */
// property "service.pid" = specific PID for the service (useful for static configuration via file)
@Component(name = "com.welvera.easy.services.productdiscovery.impl.pid")
@Service(DiscoveryManager.class)
public class DiscoveryManagerImpl extends AbstractAsyncEventHandler implements
		DiscoveryManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Fallback discovery duration per profile, in seconds, used when the configuration has no
	 * value or an unparsable one; getSleepTimeInMS turns 10 into 10000 ms.
	 */
	private static final int DEFAULT_WAIT_TIME_S = 10;

	/**
	 * Upper bound on how long finishDiscovery waits for the queue to drain; polled in 100 ms
	 * steps, so at most 50 sleeps.
	 */
	private static final int TIMEOUT_MS = 5000;

	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private KnxMediaService knxMediaService;

	/**
	 * Optional and dynamic, so it can become null at any time; getConfigTreeAdmin throws when it
	 * is, and the persister is created or dropped along with it.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC, bind = "bindConfigTreeAdmin", unbind = "unbindConfigTreeAdmin")
	private volatile ConfigTreeAdmin cta;

	@Reference
	private RequestManager requestManager;

	/**
	 * Profile whose frames onCemiFrameReceived hands to the persister; run sets it before each
	 * profile's request, and it must be non-null when frames arrive.
	 */
	private ProfileDiscovery currentProfileDiscovery;

	/**
	 * Created once in activate, but registered as an event handler only for the duration of each
	 * profile in run.
	 */
	private AbstractAsyncEventHandler apciEventHandler;

	private BundleContext bundleContext;

	private ServiceRegistration<?> eventRegistration;

	private final DateTimeFormatter dateFormatter = ISODateTimeFormat
			.dateTime();

	/**
	 * Set by start; cleared by stop, by a matching request error event, or by a failed request.
	 * run checks it before each profile and again at the end to choose between the normal finish
	 * and an early return.
	 */
	private boolean continueThread = false;

	/**
	 * Read by start and run to refuse a second discovery while one is RUNNING.
	 */
	private DiscoveryState state = DiscoveryState.IDLE;

	/**
	 * Latest date among the persisted discovery nodes, or the time of the last successful start;
	 * it is passed with each frame to the persister and is the lower bound in
	 * getLastDiscoveredProducts.
	 */
	private DateTime lastDiscoveryDate;

	/**
	 * The same dictionary is reused: topics are set once in activate, and run replaces only the
	 * event.filter entry for each profile.
	 */
	private Dictionary<String, Object> propertiesForEvents;

	/**
	 * Filled in activate with a single TP profile and cleared in deactivate.
	 */
	private Collection<ProfileDiscovery> profilesToLaunch = new ArrayList<>();

	/**
	 * Null while no config tree admin is bound; the methods that delegate to it need the admin to
	 * be bound first.
	 */
	private DiscoveredProductEventPersister serialNumberEventPersister;

	private Thread thread;

	private DiscoveredProductConsumer consumer;

	/**
	 * Holds at most 1000 entries; waitForAllEvents only watches it for emptiness.
	 */
	private final BlockingQueue<DiscoveredProduct> blockingQueue = new ArrayBlockingQueue<DiscoveredProduct>(
			1000);

	/**
	 * Per-profile durations in seconds, stored as strings under the profile configuration PIDs;
	 * replaced wholesale by activate and updateConfiguration.
	 */
	private Map<String, Object> durationsMap = new HashMap<String, Object>();

	/**
	 * IDs of the discovery requests sent in the current run. A request error event carrying one of
	 * these IDs ends discovery as FAILED; the list is cleared at the end of run.
	 */
	private List<Long> requestIds = new ArrayList<>();

	public Map<String, Object> getDurationsMap() {
		return durationsMap;
	}

	public AbstractAsyncEventHandler getApciEventHandler() {
		return apciEventHandler;
	}

	public ProfileDiscovery getCurrentProfileDiscovery() {
		return currentProfileDiscovery;
	}

	public void setCurrentProfileDiscovery(
			ProfileDiscovery currentProfileDiscovery) {
		this.currentProfileDiscovery = currentProfileDiscovery;
	}

	protected void bindConfigTreeAdmin(
			final ConfigTreeAdmin configTreeAdmin) {
		this.cta = configTreeAdmin;
		// The persister is built around the newly bound admin, the current event admin and the
		// shared queue.
		this.serialNumberEventPersister = new DiscoveredProductEventPersister(
				configTreeAdmin, eventAdminService, blockingQueue);
	}

	protected void unbindConfigTreeAdmin(
			final ConfigTreeAdmin configTreeAdmin) {
		this.cta = null;
		this.serialNumberEventPersister = null;
	}

	/**
	 * Two kinds of registration are set up here. This component listens for request error events
	 * for its whole lifetime, while the APCI handler's topics are only prepared here and
	 * registered per profile in run. If no config tree admin is bound yet, readLastDiscoveryDate
	 * logs the error and the date stays null.
	 */
	@Activate
	protected void activate(final BundleContext bc,
			final Map<String, Object> config) {
		this.bundleContext = bc;
		this.apciEventHandler = new ApciEventHandler(this);

		String[] topicsForApciEventHandler = new String[] {
				"com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
				"com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
				"com/zalnoren/mbs/services/knx/layerData/FrameEvent"
		};

		propertiesForEvents = new Hashtable<>(1);
		propertiesForEvents.put("event.topics",
				topicsForApciEventHandler);

		String[] topicsForDiscoveryManager = new String[] {
				"com/welvera/knxng/services/requestEvent/Request/ERROR" };
		Dictionary<String, Object> properties = new Hashtable<>(1);
		properties.put("event.topics", topicsForDiscoveryManager);
		eventRegistration = bundleContext.registerService(
				EventHandler.class.getName(), this, properties);

		durationsMap = config;
		readLastDiscoveryDate();

		// only TP is supported
		profilesToLaunch.add(new TpSecDiscovery());
	}

	@Deactivate
	protected void deactivate() {
		profilesToLaunch.clear();
	}

	/**
	 * State is RUNNING only while the bus connect is attempted. Returning IDLE on success is the
	 * signal for the caller to execute run, which itself refuses to proceed while the state is
	 * RUNNING. lastDiscoveryDate becomes now, which marks the start of this discovery.
	 */
	@Override
	public DiscoveryState start(Map<String, Object> filter) {
		if (getState() == DiscoveryState.RUNNING) {
			return DiscoveryState.RUNNING;
		}

		setState(DiscoveryState.RUNNING);

		// verify that bus is connected
		try {
			knxMediaService.connect();
		} catch (KnxMediaServiceException e) {
			logger.error("Could not connect to the datalink", e);
		}

		if (!knxMediaService.isConnected()) {
			setState(DiscoveryState.FAILED);
			postEvent(DiscoveryState.FAILED, null);
			return DiscoveryState.FAILED;
		}

		continueThread = true;

		setState(DiscoveryState.IDLE);
		lastDiscoveryDate = DateTime.now();

		return DiscoveryState.IDLE;
	}

	/**
	 * The topic is the prefix followed by the enum's string form, for example the prefix plus
	 * FAILED.
	 */
	private void postEvent(Enum<?> myEnum, Map<String, Object> params) {
		eventAdminService
				.postEvent(new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + myEnum, params));
	}

	/**
	 * Clearing the flag makes run leave its loop after the current profile's wait. If a finalize
	 * request fails, discovery ends FAILED after the queue drains. Otherwise CANCELED is set and
	 * posted at once, without waiting for the queue.
	 */
	@Override
	public void stop() {
		continueThread = false;
		if (consumer != null) {
			consumer.setStopConsuming(true);
		}

		try {
			finalizeDiscovery();
		} catch (RequestResponseException e) {
			logger.error("Error whil adding request to finalize discovery", e);
			// we wait 5 seconds for all the received events to be
			// processed, then set the FAILED state
			finishDiscovery(DiscoveryState.FAILED, TIMEOUT_MS);
			return;
		}

		setState(DiscoveryState.CANCELED);
		postEvent(DiscoveryState.CANCELED, null);
	}

	/**
	 * Only profiles that return a non-empty list of closing frames produce a request. These
	 * request IDs are not added to requestIds, so their errors do not reach the failure path in
	 * doHandleEvent.
	 */
	private void finalizeDiscovery() throws RequestResponseException {
		for (ProfileDiscovery p : profilesToLaunch) {
			List<cEMI> frames = p.finalizeDiscovery();
			if (!CollectionUtils.isNullOrEmpty(frames)) {
				requestManager.addRequest(SerialNumberRequestFactory
						.createSerialNumberRequest(p.getMediaType(), frames));
			}
		}
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}

	@Override
	public void setState(DiscoveryState state) {
		this.state = state;
	}

	/**
	 * The child node names under SNDiscovery are parsed as ISO date-times, and the latest one is
	 * kept. A node with no children resets the date to null; a missing configurable leaves the
	 * date unchanged.
	 */
	private void readLastDiscoveryDate() {
		try {
			Configurable configurable = getConfigTreeAdmin().getConfigurable(
					"SNDiscovery");
			if (configurable != null) {
				ConfigNode n = configurable.getConfig();

				if (n != null && n.children() != null && !n.children().isEmpty()) {
					for (final Object node : n.children()) {
						ConfigNode d = (ConfigNode) node;
						setLastDiscoveryDate(d.getName());
					}
				} else {
					setLastDiscoveryDate(null);
				}
			}
		} catch (SerialNumberDiscoveryException e) {
			logger.error("error while reading last discovery date", e);
		}
	}

	private ConfigTreeAdmin getConfigTreeAdmin()
			throws SerialNumberDiscoveryException {
		if (cta == null) {
			throw new SerialNumberDiscoveryException(
					"config tree admin is null");
		}
		return cta;
	}

	/**
	 * A parsed date replaces the current one only if it is later, so node order does not matter;
	 * null clears it. A name that is not in ISO format makes parseDateTime throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private void setLastDiscoveryDate(String dateAsString) {
		if (dateAsString != null) {
			DateTime newDate = dateFormatter.parseDateTime(dateAsString);
			if (lastDiscoveryDate == null
					|| lastDiscoveryDate.isBefore(newDate.getMillis())) {
				lastDiscoveryDate = newDate;
			}
		} else {
			lastDiscoveryDate = null;
		}
	}

	@Override
	public DateTime getLastDiscoveryDate() {
		return lastDiscoveryDate;
	}

	@Override
	public void updateConfiguration(Map<String, Object> configuration) {
		this.durationsMap = configuration;
	}

	@Override
	public void onCemiFrameReceived(cEMI frame) {
		// Fails fast with NullPointerException when no profile is current.
		Preconditions.checkNotNull(currentProfileDiscovery);
		try {
			serialNumberEventPersister.treatEvent(currentProfileDiscovery,
					frame, getLastDiscoveryDate());
		} catch (InterruptedException e) {
			// An interrupted hand-off is logged and that frame is dropped.
			logger.error("The frame could not be processed.");
		}
	}

	@Override
	public Collection<DiscoveredProduct> getDiscoveredProductsInPersistence(
			Map<String, Object> filter) {
		return serialNumberEventPersister
				.getDiscoveredProductsInPersistence(filter);
	}

	@Override
	public void clearDiscoveredProducts(Map<String, Object> filter) {
		serialNumberEventPersister.clearDiscoveredproducts(filter);
		// Re-reads the date from the config tree so it reflects the nodes that remain after
		// clearing.
		readLastDiscoveryDate();
	}

	/**
	 * The profile's filter is set and the handler registered before the request is sent, and the
	 * handler is unregistered only after the wait, so responses arrive while it listens. A failed
	 * request posts FAILED, but that profile's wait still happens and the loop stops at the next
	 * flag check.
	 */
	@Override
	public void run() {
		if (DiscoveryState.RUNNING == state) {
			return;
		}

		setState(DiscoveryState.RUNNING);
		postEvent(DiscoveryState.RUNNING, null);

		startConsumer();

		for (ProfileDiscovery profileDiscovery : profilesToLaunch) {
			setCurrentProfileDiscovery(profileDiscovery);
			logger.debug("Starting profile: {0} {1}",
					profileDiscovery.getMediaType(),
					profileDiscovery.getproductProfile());
			// This check comes after setCurrentProfileDiscovery, so a cancel leaves the next
			// profile set as current.
			if (!continueThread) {
				break;
			}

			InitializeDiscoveryResult initializeDiscoveryResult = profileDiscovery
					.initializeDiscovery();
			List<cEMI> frames = initializeDiscoveryResult.getFrames();

			propertiesForEvents.put("event.filter",
					initializeDiscoveryResult.getEventFilter());

			ServiceRegistration eventsServiceRegistration = bundleContext
					.registerService(EventHandler.class.getName(),
							apciEventHandler, propertiesForEvents);

			try {
				// Only TP profiles send a request; any other medium would still register the
				// handler and wait.
				if (MediaType.TP.equals(profileDiscovery.getMediaType())) {
					sendTPSerialNumberDiscoveryRequest(profileDiscovery, frames);
				}
			} catch (RequestResponseException e) {
				logger.error(
						"Error while adding request for discovery for media"
								+ profileDiscovery.getMediaType().toString(), e);
				continueThread = false;
				setState(DiscoveryState.FAILED);
				postEvent(DiscoveryState.FAILED, null);
			}

			waitBeforeEndingDiscovery(profileDiscovery);

			eventsServiceRegistration.unregister();
		}
		// Early end: the final state was already posted by stop, doHandleEvent or the request
		// failure. The flag is re-armed here, and the queue is not drained.
		if (!continueThread) {
			requestIds.clear();
			continueThread = true;
			return;
		}
		finishDiscovery(DiscoveryState.IDLE, TIMEOUT_MS);
		requestIds.clear();
	}

	/**
	 * A new consumer and thread are created only when there is none or the previous one was told
	 * to stop; a consumer that is still active is kept.
	 */
	protected void startConsumer() {
		logger.debug("consumer  = {0}, stopConsuming is {1}", consumer,
				consumer == null ? null : consumer.isStopConsuming());
		if (consumer == null || consumer.isStopConsuming()) {
			consumer = new DiscoveredProductConsumer(
					serialNumberEventPersister, blockingQueue);
			consumer.setStopConsuming(false);
			logger.debug("Starting the consumer.");
			thread = new Thread(consumer, "Consumer thread");
			thread.start();
		}
	}

	private void sendTPSerialNumberDiscoveryRequest(
			ProfileDiscovery profileDiscovery, List<cEMI> frames)
			throws RequestResponseException {
		Request request = SerialNumberRequestFactory
				.createSerialNumberRequest(profileDiscovery.getMediaType(),
						frames);
		// The ID is recorded before the request is queued, so an error event raised while
		// addRequest runs is already recognised.
		requestIds.add(request.getId());
		requestManager.addRequest(request);
	}

	/**
	 * The consumer is told to stop before the wait, so this call only gives queued items time to
	 * clear before the state is posted.
	 */
	protected void finishDiscovery(DiscoveryState state, int timeoutMS) {
		logger.debug("setting setStopConsuming to true");
		if (consumer != null) {
			consumer.setStopConsuming(true);
		}
		waitForAllEvents(timeoutMS);
		setState(state);
		postEvent(state, null);
	}

	/**
	 * Polls every 100 ms until the queue is empty or waitLoops times 100 reaches timeoutMS. With
	 * 5000 that is at most 50 sleeps, after which it returns even if items remain. An interrupted
	 * sleep does not count as a loop.
	 */
	private void waitForAllEvents(int timeoutMS) {
		int loopTimeoutMS = 100;
		int waitLoops = 0;

		while (!blockingQueue.isEmpty()
				&& (waitLoops * loopTimeoutMS < timeoutMS)) {
			try {
				Thread.sleep(loopTimeoutMS);
				waitLoops++;
			} catch (InterruptedException e) {
				logger.error("Thread interrupted while waiting for all "
						+ "the received frames to be processes. Some ");
			}
		}
	}

	/**
	 * Frames for this profile are received during this sleep; a configured value of "30" gives
	 * 30000 ms.
	 */
	private void waitBeforeEndingDiscovery(ProfileDiscovery profileDiscovery) {
		try {
			String valueFromConfig = getValueFromConfig(profileDiscovery);
			Thread.sleep(getSleepTimeInMS(valueFromConfig));
		} catch (InterruptedException e) {
			logger.error("Thread interrupted while waiting for {0}",
					profileDiscovery.toString());
		}
	}

	/**
	 * null gives the 10 s default; " 15 " is trimmed to 15000 ms; "abc" is logged and gives 10000
	 * ms.
	 */
	private int getSleepTimeInMS(String configValue) {
		int sleepTimeInSec;
		try {
			sleepTimeInSec = configValue != null ? Integer.valueOf(configValue
					.trim()) : DEFAULT_WAIT_TIME_S;
		} catch (NumberFormatException e) {
			logger.error(
					"Error while converting string {} to integer. Default value {} is set",
					configValue.trim(), DEFAULT_WAIT_TIME_S);
			sleepTimeInSec = DEFAULT_WAIT_TIME_S;
		}

		return sleepTimeInSec * 1000;
	}

	/**
	 * FEC and SEC each read their own key. Any other profile is logged and gets null, which falls
	 * back to the default. A non-String value in the map throws ClassCastException.
	 */
	private String getValueFromConfig(ProfileDiscovery profileDiscovery) {
		String configValue = null;
		switch (profileDiscovery.getproductProfile()) {
		case FEC:
			configValue = (String) getDurationsMap().get(
					ProfileDiscoveryConfiguration.FEC_PROFILE_DISCOVERY_DURATION.getPid());
			break;
		case SEC:
			configValue = (String) getDurationsMap().get(
					ProfileDiscoveryConfiguration.SEC_PROFILE_DISCOVERY_DURATION.getPid());
			break;
		default:
			logger.error("unknown profile {}",
					profileDiscovery.getproductProfile());
			break;
		}
		return configValue;
	}

	@Override
	public void reloadManager() {
		readLastDiscoveryDate();
	}

	/**
	 * Resets manager state to IDLE without stopping a discovery that is currently running.
	 */
	@Override
	public void cleanManager() {
		// clear all discovered products from persistence
		serialNumberEventPersister.getDiscoveredProductsInPersistence(null);
		// A null filter clears every persisted product.
		serialNumberEventPersister.clearDiscoveredproducts(null);
		setLastDiscoveryDate(null);
		state = DiscoveryState.IDLE;
	}

	/**
	 * Receives request error events for the topic registered in activate. Only IDs sent by this
	 * run count: the flag is cleared so run returns early, and FAILED is posted after the queue
	 * drains.
	 */
	public void doHandleEvent(final Event event) {
		if (event != null && event.getProperty("id") != null
				&& requestIds.contains(event.getProperty("id"))) {
			continueThread = false;
			finishDiscovery(DiscoveryState.FAILED, TIMEOUT_MS);
		}
	}

	@Override
	public void stopListeningEvents() {
		// Removes only the error-event registration made in activate; the per-profile handler
		// registrations are not affected.
		if (eventRegistration != null) {
			eventRegistration.unregister();
		}
	}

	@Override
	public void cleanPersistence() {
		serialNumberEventPersister.cleanPersistence();
	}

	@Override
	public Collection<DiscoveredProduct> getLastDiscoveredProducts() {
		// The date filter is a two-element list running from the last discovery date to now.
		Map<String, Object> filter = new HashMap<String, Object>();
		List<DateTime> dates = new ArrayList<DateTime>();
		dates.add(getLastDiscoveryDate());
		dates.add(DateTime.now());
		filter.put("productDiscovery.date", dates);
		return getDiscoveredProductsInPersistence(filter);
	}

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		// Cleared only if it is the same instance, so a late unbind of a replaced service keeps
		// the new one.
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	protected void unbindKnxMediaService(KnxMediaService service) {
		if (this.knxMediaService == service) {
			this.knxMediaService = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (this.requestManager == manager) {
			this.requestManager = null;
		}
	}

}
