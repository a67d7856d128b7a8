package com.hg.osgi.fwk.utils.events;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * This is the client API to get a BlockingEvent handler.
 *
 */
public class BlockingEventHandlerFactory {

    /**
     * Only static factory methods create handlers.
     */
    private BlockingEventHandlerFactory() {
        // make private constructor so that only the factory methods are used
    }

    /**
     * This is method to create a BlockingEventHandler for an OR of the list of events matching strictly the properties.
     * 
     * @param bc
     *            bundleContext
     * @param properties
     *            props of the <code>Event</code> that _must_ be matched
     * @param topics
     *            the topics to listen to
     * @return BlockingEventHandler an event barrier
     */
    public static BlockingEventHandler getBlockingEventHandler(BundleContext bc, Map<String, Object> properties, String... topics) {
        // OR strategy, listening immediately: the first matching event on any topic opens the
        // barrier.
        return new BlockingEventHandlerImpl(bc, properties, true, topics);
    }

    /**
     * This is method to create a BlockingEventHandler for an OR of the list of events matching strictly the properties.
     * 
     * @param bc
     *            bundleContext
     * @param properties
     *            props of the <code>Event</code> that _must_ be matched
     * @param listenImmediately
     *            true if the event barrier must be listening immediately
     * @param topics
     *            the topics to listen to
     * @return BlockingEventHandler an event barrier
     */
    public static BlockingEventHandler getBlockingEventHandler(BundleContext bc, Map<String, Object> properties, boolean listenImmediately, String... topics) {
        // OR strategy; with listenImmediately false, events before waitForBarrier are ignored.
        return new BlockingEventHandlerImpl(bc, properties, true, listenImmediately, topics);
    }

    /**
     * This is method to create a BlockingEventHandler for an AND of the list of events for the specified topics.
     * 
     * @param bc
     *            a bundle context
     * @param topics
     *            the topics to listen to
     * @return BlockingEventHandler an event barrier
     */
    public static BlockingEventHandler getBlockingEventHandler(BundleContext bc, String... topics) {
        // AND strategy with no property filter: every listed topic must arrive once.
        return new BlockingEventHandlerImpl(bc, topics);
    }
}
