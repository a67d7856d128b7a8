package com.hg.osgi.fwk.utils.events;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see <code>BlockingEventHandler</code>
 * 
 *
 */
public abstract class AbstractBlockingEventHandler extends AbstractEventHandlerProxy implements BlockingEventHandler {
    /**
     * Default barrier timeout: 600 seconds, that is ten minutes.
     */
    protected static final int DEFAULT_NB_SECONDS = 600;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Topics accepted by doHandleEvent; this list is never shrunk, unlike expectedEvents.
     */
    private List<String> topicsToWaitFor = new ArrayList<>();
    protected ServiceRegistration serviceRegistration;
    protected int nbExpectedEvents = 0;
    /**
     * Shrinks by one entry per matching event, so a duplicated topic must arrive once per
     * occurrence.
     */
    protected List<String> expectedEvents = new ArrayList<>();
    private List<Event> events = new ArrayList<>();
    protected final Map<String, Object> properties = new HashMap<>();
    protected final Semaphore semaphore;
    /**
     * While false, incoming events are ignored and not counted.
     */
    private boolean listen = false;

    /**
     * Protected constructor.
     * 
     * @param bc
     *            bundleContext
     * @param properties
     *            properties that _must_ match in the event. An event that doesn't match is dismissed. See {@code Event properties} where all properties are attached to an event.
     * @param topicsToWaitFor
     *            an event barrier with a nb of expected events matching the parameter
     * @param orStrategy
     *            if the barrier should depend on an OR on the topics specified in the previous param. If true, only one of the topics specified closes the
     *            barrier
     * @param listenImmediatelly
     *            true to start listening now, otherwise listening starts when waiting for the barrier
     */
    protected AbstractBlockingEventHandler(BundleContext bc, Map<String, Object> properties, List<String> topicsToWaitFor, boolean orStrategy,
            boolean listenImmediatelly) {
        this(bc, properties, topicsToWaitFor, null, orStrategy, listenImmediatelly);
    }

    /**
     * Protected constructor.
     * 
     * @param bc
     *            bundleContext
     * @param properties
     *            properties that _must_ match in the event. An event that doesn't match is dismissed. See {@code Event properties} where all properties are attached to an event.
     * @param topicsToWaitFor
     *            an event barrier with a nb of expected events matching the parameter
     * @param filter
     *            an event filter expression to filter more the events received
     * @param orStrategy
     *            if the barrier should depend on an OR on the topics specified in the previous param. If true, only one of the topics specified closes the
     *            barrier
     * @param listenImmediatelly
     *            true to start listening now, otherwise listening starts when waiting for the barrier
     */
    protected AbstractBlockingEventHandler(BundleContext bc, Map<String, Object> properties, List<String> topicsToWaitFor, String filter, boolean orStrategy,
            boolean listenImmediatelly) {
        // Set before registration so an event delivered during registerService is already filtered
        // correctly.
        this.listen = listenImmediatelly;
        initProperties(properties);
        if (topicsToWaitFor != null) {
            this.topicsToWaitFor = new ArrayList<>(topicsToWaitFor);
            this.expectedEvents = new ArrayList<>(topicsToWaitFor);
            // OR needs one permit; AND needs one per listed topic, duplicates included, e.g. [A,
            // A, B] needs 3.
            this.nbExpectedEvents = getNbExpectedEvents(orStrategy);
        }
        // All permits are drained at once so the semaphore starts at zero and each matching event
        // adds one back.
        semaphore = new Semaphore(nbExpectedEvents);
        try {
            // If interrupted here the permits stay available and the barrier would open without
            // any event.
            semaphore.acquire(nbExpectedEvents);
        } catch (InterruptedException e) {
            logger.error("Error while initializing Semaphore", e);
        }
        Dictionary<String, Object> dict = new Hashtable<>();
        // The raw list, when given, is registered as the topic property.
        if (topicsToWaitFor != null) {
            dict.put(EventConstants.EVENT_TOPIC, topicsToWaitFor);
        }
        if (filter != null && !filter.isEmpty()) {
            dict.put(EventConstants.EVENT_FILTER, filter);
        }
        // The handler receives events from this point on; waitForBarrier is what unregisters it.
        this.serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * With an empty topic list and AND, this yields 0 and the barrier opens immediately.
     */
    protected int getNbExpectedEvents(boolean orStrategy) {
        if (orStrategy) {
            return 1;
        } else {
            return expectedEvents.size();
        }
    }

    private void initProperties(Map<String, Object> properties) {
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public void doHandleEvent(Event event) {
        if (listen) {
            // Both checks are needed: topicsToWaitFor filters the topic, isEventWaited also
            // consumes the expected slot so repeats are not counted twice.
            if (this.topicsToWaitFor.contains(event.getTopic()) && isEventWaited(event)) {
                this.events.add(event);
                semaphore.release();
                return;
            }
        }
    }

    /**
     * 
     * <ul>
     * <li>the event topic match one expected topic</li>
     * <li>the event match properties</li>
     * <li>the event has not been yet received</li>
     * </ul>
     * 
     * @param event
     *            the event to test
     * @return true if the event is waited
     */
    protected boolean isEventWaited(Event event) {

        if (this.expectedEvents.contains(event.getTopic())) {
            // if the event is of the expected type then we look for a matching properties
            for (Entry<String, Object> property : this.properties.entrySet()) {
                // A property whose value is null throws NullPointerException here; a null key is
                // skipped.
                if (property.getKey() != null && !property.getValue().equals(event.getProperty(property.getKey()))) {
                    // the property doesn't match, then we dismiss this event
                    return false;
                }
            }
            // remove the event from the list so that it won't be taken into account anymore
            this.expectedEvents.remove(this.expectedEvents.indexOf(event.getTopic()));
            // Only one occurrence is removed, so a second identical event is rejected once the
            // slot is used.
            return true;
        }
        return false;
    }

    @Override
    public void waitForBarrier() throws EventNotReceivedException {
        this.waitForBarrier(DEFAULT_NB_SECONDS);
    }

    @Override
    public void waitForBarrier(int nbSeconds) throws EventNotReceivedException {
        // listen immediately if not already done
        listen = true;
        try {
            // Succeeds only once all expected permits have been released by matching events.
            if (!semaphore.tryAcquire(nbExpectedEvents, nbSeconds, TimeUnit.SECONDS)) {
                logger.error("Event has not been received before reaching the timeout");
                throw new EventNotReceivedException("The event was not received during the allowed time span of " + nbSeconds + " seconds");
            }
        } catch (InterruptedException e) {
            logger.error("Exception when waiting for barrier " + e.getMessage());
            throw new EventNotReceivedException("The event was not received during the allowed time span of " + nbSeconds + " seconds", e);
        } finally {
            // Always unregisters, on success, timeout or interrupt, so each handler serves a
            // single wait.
            serviceRegistration.unregister();
        }
    }

    @Override
    public List<Event> getEvents() {
        // A copy, so callers cannot alter the internal list.
        return new ArrayList<>(this.events);
    }

}
