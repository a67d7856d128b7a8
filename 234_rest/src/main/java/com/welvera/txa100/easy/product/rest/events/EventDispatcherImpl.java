/*
 * Maps product and discovery event topics to REST topics as an OSGi component built on
 * AbstractEventDispatcher. getTopics returns that mapping, with REST topics taken from
 * ProductDispatcherConstants, and sendEvent publishes a payload on a given topic through the bound
 * EventAdmin. The EventAdmin reference is set and cleared through bindEventAdmin and
 * unbindEventAdmin, the names SCR derives from the eventAdmin reference.
 */
package com.welvera.txa100.easy.product.rest.events;

import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    @Reference
    EventAdmin eventAdmin;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void sendEvent(String topic, Map<String, Object> payload) {
        logger.debug("send event " + topic);
        // The OSGi Event constructor throws IllegalArgumentException when the topic does not
        // follow topic syntax.
        Event event = new Event(topic, payload);
        // postEvent delivers asynchronously, so this returns before handlers run; an EventAdmin
        // must be bound, since the field is null after unbind.
        eventAdmin.postEvent(event);

    }

    @Override
    public Map<String, String> getTopics() {
        // A new map is built on each call, so each caller gets its own copy to change.
        Map<String, String> topics = new HashMap<String, String>();
        // This key is formed at call time from the discovery topic prefix and the new-product
        // constant, unlike the literal keys below.
        topics.put(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT,
                ProductDispatcherConstants.REST_TOPIC_PRODUCT_DISCOVERED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/ADDED", ProductDispatcherConstants.REST_TOPIC_PRODUCT_ADDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/REMOVED", ProductDispatcherConstants.REST_TOPIC_PRODUCT_REMOVED);
        // RESET shares its REST topic with REMOVED, so clients see a reset product as removed; the
        // mapping is many-to-one from source to REST topic.
        topics.put("com/welvera/knxng/services/product/ProductEvent/RESET", ProductDispatcherConstants.REST_TOPIC_PRODUCT_REMOVED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/UPDATED", ProductDispatcherConstants.REST_TOPIC_PRODUCT_UPDATED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_ENDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_FAILED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_ENDED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_MORE_THAN_ONE_PRODUCT_DETECTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_NO_PRODUCT_DETECTED);
        topics.put("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED", ProductDispatcherConstants.REST_TOPIC_HARD_RESET_UNKNOW_TP_ENDED);
        // These two source topics are bare names without the path prefix of the others, and their
        // REST topics sit directly under the txa100 prefix rather than under /product.
        topics.put("productsFoundOnBus", ProductDispatcherConstants.REST_PRODUCT_FOUND_ON_BUS);
        topics.put("productsNotFoundOnBus", ProductDispatcherConstants.REST_PRODUCT_NOT_FOUND_ON_BUS);

        return topics;
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Clears the field only when the departing service is the one held, so unbinding an old
        // EventAdmin after a replacement was bound leaves the new one in place.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

}
