/*
 * Runs a single consumer loop that takes bridge events from a concurrent queue and applies each
 * one through a Processor. add and stop wake the loop through a shared lock, and the loop also
 * rechecks every 30 seconds. For each event it takes a processor from the processor factory
 * service, or from the built-in factory when none is returned. It then drops events that arrive
 * too soon after the last handled one for the same configuration. Otherwise it forwards either a
 * KNX group frame or a functional item property change to the processor. Events still queued when
 * the loop ends are logged and discarded.
 */
package com.welvera.knxbridge.impl;

import com.welvera.knxbridge.impl.processor.ProcessorFactory;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.Processor;
import com.welvera.knxbridge.processor.ProcessorFactoryService;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that receives events on the queue, processes them and publishes them to
 * the corresponding address.
 */
public class KNXEventQueueManager implements Runnable {

	/**
	 * minimum delay between which another event can be processed. This is
	 * calculated from the time stamp of the event.
	 */
	public static final long TIMEOUT_BETWEEN_EVENTS = 1000l;

	/**
	 * Last handled event timestamp per bridge configuration, so each bridge is throttled on its own.
	 */
	private final Map<KNXBridgeConfiguration, Long> lastEventTimestamps = new HashMap<KNXBridgeConfiguration, Long>();

	private static final Logger logger = LoggerFactory.getLogger(KNXEventQueueManager.class);

	private final KNXBridgeManager manager;
	/**
	 * Lock-free, so the loop can test and remove without holding lock; lock only coordinates
	 * waiting and waking.
	 */
	private ConcurrentLinkedQueue<KNXBridgeEvent> eventQueue = new ConcurrentLinkedQueue<KNXBridgeEvent>();
	private Object lock = new Object();
	/**
	 * Volatile so the loop sees stop from another thread, including between waits.
	 */
	private volatile boolean running = true;

	static final String MODULE = "[KNXEventQueueManager]";

	public KNXEventQueueManager(KNXBridgeManager knxBridgeManager) {
		manager = knxBridgeManager;
	}

	void add(KNXBridgeEvent event) {
		// Adding and notifying under the lock keeps a loop that is about to wait from missing the
		// wake-up.
		synchronized (lock) {
			debug("Added event in current queue [" + eventQueue.size() + "]"
					+ event);
			eventQueue.add(event);
			lock.notifyAll();
		}
	}

	void stop() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (running) {
			// Waits in 30-second slices and rechecks both conditions after each return, since wait
			// can end on timeout, on interrupt or spuriously.
			while (eventQueue.isEmpty() && running) {
				synchronized (lock) {
					long startSleep = System.currentTimeMillis();
					try {
						debug("Starting to wait for " + 30000 + " starting from " + startSleep);
						lock.wait(30000);
					} catch (InterruptedException e) {
						debug("Interrupted, started from " + startSleep + " interrupted in " + System.currentTimeMillis());
					}
				}
			}
			// After stop, queued events are not handled; dispose below drops them.
			if (running) {
				// Only this loop removes events, so the queue cannot have emptied since the
				// isEmpty check.
				KNXBridgeEvent nextEvent = eventQueue.remove();
				handleKNXBridgeEvent(nextEvent);
			}
		}

		// drop the events still in the queue
		dispose();
	}

	private void dispose() {
		debug("Dispose called!)");
		if (!eventQueue.isEmpty()) {
			warn("Events that will not be handled: " + eventQueue);
		}
		eventQueue.clear();
	}

	@SuppressWarnings("unchecked")
	private void handleKNXBridgeEvent(KNXBridgeEvent knxBridgeEvent) {
		Map<String, FunctionalItem> functionalItemMap = knxBridgeEvent.getFunctionalItemMap();
		KNXBridgeConfiguration configuration = knxBridgeEvent.getConfiguration();
		boolean firstEvent = knxBridgeEvent.isFirstEvent();
		Event event = knxBridgeEvent.getEvent();

		debug("handleKNXBridgeEvent from queue " + event + " .FirstEvent= " + firstEvent);
		Collection<FunctionalItem> functionalItemsCollection = functionalItemMap.values();
		Processor processor = null;
		// With no functional item tracked yet, no processor is obtained and the event is dropped
		// with a warning.
		if (!functionalItemsCollection.isEmpty()) {

			ProcessorFactoryService processorFactoryService = manager.getProcessorServiceFactory();
			if (processorFactoryService != null) {
				// Given a copy of the items, so the processor does not see later tracker changes.
				processor = processorFactoryService.getProcessor(configuration,
						manager.knxDriver, manager.functionalItemAdminSpi, new HashSet<FunctionalItem>(functionalItemsCollection));
			}

			if (processor == null) {
				// The fallback factory receives only the first item in the map's iteration order.
				processor = ProcessorFactory.getProcessor(configuration,
						manager.knxDriver, manager.functionalItemAdminSpi,
						(FunctionalItem) functionalItemsCollection.toArray()[0]);
			}
			/*
			 * Now we check the timestamp to determine whether the event MUST be
			 * processed or not.
			 */
			long timestamp = (Long) event.getProperty(EventConstants.TIMESTAMP);
			Long lastConfigTimestamp = lastEventTimestamps.get(configuration);
			// With a last handled timestamp of 5000, an event stamped 5800 gives 4800 <= 5000 and
			// is skipped, while one stamped 6001 gives 5001 and is handled; skipped events leave
			// the stored timestamp unchanged, and the check applies only when the processor asks
			// for it.
			if (processor.skipNewEventsInShortPeriod() && lastConfigTimestamp != null && (timestamp - TIMEOUT_BETWEEN_EVENTS) <= lastConfigTimestamp) {
				debug("Receiving Events in very short period of time for KNX Bridge="
						+ configuration + ". => Would not handle it. lastTimestamp= " + lastConfigTimestamp + " ,newEventTimeStamp= "
						+ timestamp + ", timeout= " + TIMEOUT_BETWEEN_EVENTS + " ,event= " + event);
				return;
			}
			// Stored before processing, so an event that later fails in the processor still counts
			// for throttling.
			lastEventTimestamps.put(configuration, timestamp);

			String topic = event.getTopic();
			if ("com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(topic)) {
				//from KNX...
				Object frame = event.getProperty("frame");
				if (frame instanceof L_Data_cEMI) {
					L_Data_cEMI cemiFrame = ((L_Data_cEMI) frame);
					// only group value write (0x80) or response (0x40) frames addressed to the configured group
					if (((cemiFrame.getAPCI() & 0x3c0) == 128 || (cemiFrame.getAPCI() & 0x3c0) == 64)
							&& (cemiFrame.getDestination() == configuration.getKnxGroupAddress())) {
						try {
							// Processor failures are caught and logged so that one bad event
							// cannot end the loop thread.
							processor.processDatapointChange(cemiFrame, new HashSet<FunctionalItem>(functionalItemsCollection), firstEvent);

						} catch (Throwable th) {
							warn("Could not processDatapointChange. Error: " + th);
						}
					}
				}
			} else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
				//from an IOT Service
				if (configuration.getFunctionalItemProperty().equals(event.getProperty("property.name"))) {
					String uid = (String) event.getProperty("uid");
					// Only items tracked by this bridge are processed; a property change for any
					// other UID is ignored.
					FunctionalItem functionalItem = functionalItemMap.get(uid);

					if (functionalItem != null) {
						try {
							processor.processFunctionalItemChange(functionalItem, event.getProperty("property.value.new"), firstEvent);
						} catch (Throwable th) {
							warn("Could not processFunctionalItemChange. Error:" + th);
						}
					}
				}
			}
		} else {
			warn("There are no target FunctionalItems available in the system. Nothing to do.");
		}
	}

	private void warn(String message) {
		logger.warn(MODULE + " " + message);
	}

	private void debug(String message) {
		logger.debug(MODULE + " " + message);
	}
}
