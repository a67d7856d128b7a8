/*
 * Forwards product discovery, channel and addressing events to the REST topics of
 * DiscoveryDispatcherConstants. getTopics gives the AbstractEventDispatcher base class each source
 * topic paired with its REST topic, and sendEvent posts an event on a given topic through
 * EventAdmin. The SCR runtime injects the EventAdmin reference through bindEventAdmin and clears
 * it through unbindEventAdmin, so sendEvent relies on a bound service.
 */
package com.welvera.txa100.easy.installation.discovery.rest.events;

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
 * This implementation forwards product discovery events to the rest topics
 */

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
	EventAdmin	eventAdmin;
	private Logger	logger;

	public EventDispatcherImpl() {
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Wraps the topic and parameters in an OSGi Event and posts it, so delivery to handlers is
	 * asynchronous and the method returns before they run.
	 */
	@Override
	public void sendEvent(String topic, Map<String, Object> params) {
		logger.debug("send event " + topic);
		Event event = new Event(topic, params);
		eventAdmin.postEvent(event);
	}

	/**
	 * 
	 * @return the map of topics to register for,
	 * each mapped to the rest topic it is forwarded to
	 */
	@Override
	public Map<String, String> getTopics() {
		// A new map is built on each call, so callers may modify it without affecting later
		// results.
		Map<String, String> topics = new HashMap<String, String>();

		topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_STARTED);
		// Source FINISHED maps to the REST STOPPED topic, so .../ProductEvent/DISCOVERY/FINISHED
		// becomes com/welvera/txa100/productdiscovery/STOPPED; the cyclic FINISHED event below is
		// mapped the same way.
		topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FINISHED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_STOPPED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/CANCELED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_CANCELED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/DISCOVERY/FAILED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_FAILED);

		// Both channel phase topics come from product events: DD2Event STARTED becomes channels
		// STARTED, and VersionNumber STARTED becomes channels FINISHED.
		topics.put("com/welvera/knxng/services/product/DD2Event/STARTED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_STARTED);
		topics.put("com/welvera/knxng/services/product/VersionNumber/STARTED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_FINISHED);

		topics.put("com/welvera/knxng/services/channels/ChannelEvent/ADDED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_CHANNELS_ADDED);

		// Addressing FINISHED feeds the TP finished topic, while RF discovery FINISHED feeds the
		// RF one.
		topics.put("com/welvera/knxng/services/product/AddressEvent/addressing/FINISHED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_TP_FINISHED);
		topics.put("com/welvera/knxng/services/product/RFDiscovery/FINISHED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_RF_FINISHED);
		topics.put("com/welvera/knxng/services/product/AddressEvent/ADDRESSED", DiscoveryDispatcherConstants.REST_TOPIC_DISCOVERY_PRODUCT_ADDRESSED);

		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/STARTED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_STARTED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FINISHED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_STOPPED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/CANCELED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_CANCELED);
		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/FAILED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_FAILED);

		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/AUTOMATIC_PERIOD_ENDED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_AUTOMATIC_PERIOD_ENDED_TOPIC);

		topics.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED", DiscoveryDispatcherConstants.REST_TOPIC_CYCLIC_DISCOVERY_UPDATED);

	
		return topics;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		// Clears the field only when the departing service is the one held, so unbinding an older
		// instance after a newer one was bound leaves the newer one in place.
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

}
