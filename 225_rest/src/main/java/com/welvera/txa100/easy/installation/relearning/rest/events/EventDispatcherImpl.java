/*
 * Forwards relearning events through the OSGi EventAdmin and supplies the table that pairs the
 * product layer's relearning topics with the topics published on REST. sendEvent wraps a topic and
 * its properties in an Event and posts it. getTopics builds that pairing afresh on each call,
 * using the constants in RelearningDispatcherConstants. The EventAdmin reference is set and
 * cleared by the bind and unbind callbacks, so sendEvent relies on a service being bound when it
 * is called.
 */
package com.welvera.txa100.easy.installation.relearning.rest.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the EventDispatcher interface to allow sending events using EventAdmin
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    /**
     * Logger
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * reference to eventAdmin Service
     */
    @Reference
    EventAdmin eventAdmin;

    /**
     * send an event with the given properties
     * 
     * @param event
     *            event topic
     * @param properties
     *            event properties
     */
    @Override
    public void sendEvent(final String event, final Map<String, Object> properties) {
        logger.debug("send event " + event);
        Event eventToDispatch = new Event(event, properties);
        // postEvent hands the event to EventAdmin for asynchronous delivery, so this method
        // returns before any handler runs; EventAdmin.sendEvent would instead block until the
        // handlers finish.
        eventAdmin.postEvent(eventToDispatch);
    }

    /**
     * @return map of the product event topics to the topics sent on REST
     */
    @Override
    public Map<String, String> getTopics() {
        // A new map is built on each call, so changing the returned map does not affect later
        // calls. Keys are product topics and values are REST topics. All 16 keys differ, so no put
        // overwrites an earlier one.
        Map<String, String> topics = new HashMap<String, String>();
        // Relearning info (start, finish, cancel, fail, warning, product, scanning)
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_STARTED);
        // The product FINISHED topic is published on REST under the STOPPED topic,
        // com/welvera/txa100/relearning/STOPPED, and not under a FINISHED topic.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_STOPPED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_FAILED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/WARNING", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_WARNING);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/PRODUCT/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_FINISHED);
        // Example: the product topic ending in RELEARNING/SCANNING/COUNT is published as
        // com/welvera/txa100/relearning/scanning/COUNT.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/COUNT", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_COUNT);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/CANCELED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/SKIPPED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_SCANNED_SKIPPED);
        // Relearning Trusted Products info (Start, Canceled, Finished)
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_TP_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/CANCELED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_TP_CANCELED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/STARTED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_TP_STARTED);
        // Relearning RF
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/RF/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_RF_FINISHED);
        // The RF REST constants join relearning and Rf without a slash, so this entry resolves to
        // com/welvera/txa100/relearningRf/scanning/FINISHED.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/SCANNING/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_PRODUCT_RF_SCAN_FINISHED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/FINISHED", RelearningDispatcherConstants.REST_TOPIC_RELEARNING_RF_PRODUCT_FINISHED);
        return topics;
    }

    /**
     * Bind EventAdmin.
     * 
     * @param pEventAdmin
     *            EventAdmin.
     */
    protected void bindEventAdmin(final EventAdmin pEventAdmin) {
        // Called by the component runtime when an EventAdmin is bound; it replaces any reference
        // held before.
        this.eventAdmin = pEventAdmin;
    }

    /**
     * Unbind EventAdmin.
     * 
     * @param pEventAdmin
     *            EventAdmin.
     */
    protected void unbindEventAdmin(final EventAdmin pEventAdmin) {
        // The field is cleared only when the departing service is the one currently held. An
        // unbind for an older instance that arrives after its successor was bound therefore leaves
        // the new reference in place.
        if (this.eventAdmin == pEventAdmin) {
            this.eventAdmin = null;
        }
    }
}
