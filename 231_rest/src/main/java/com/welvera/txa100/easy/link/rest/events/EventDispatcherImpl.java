/*
 * Republishes group link events from the internal link topics onto the public REST topics, posting
 * them through the OSGi EventAdmin service. getTopics overrides the base class to supply the table
 * from internal to REST topics, and sendEvent builds and posts each event. The EventAdmin
 * reference is injected by Declarative Services through the bind and unbind methods.
 */
package com.welvera.txa100.easy.link.rest.events;

import com.welvera.easy.link.constants.LinkConstants;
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

	private Logger logger = LoggerFactory.getLogger(getClass());

	public void sendEvent(String topic, Map<String, Object> params) {
		logger.debug("send event " + topic);
		Event event = new Event(topic, params);
		// postEvent delivers asynchronously, so this returns before any handler runs; the params
		// map becomes the event's properties.
		eventAdmin.postEvent(event);

	}

	/**
	 * Maps each internal link topic to the REST topic it is republished under, for example the
	 * added topic to "com/welvera/txa100/link/ADDED".
	 */
	@Override
	public Map<String, String> getTopics() {
		Map<String, String> topics = new HashMap<String, String>();
		topics.put(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue(),
				LinkDispatcherConstants.REST_TOPIC_LINK_ADDED);
		topics.put(LinkConstants.GROUP_LINK_REMOVED_TOPIC.getValue(),
				LinkDispatcherConstants.REST_TOPIC_LINK_REMOVED);
		topics.put(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue(),
				LinkDispatcherConstants.REST_TOPIC_LINK_UPDATED);
		topics.put(LinkConstants.GROUP_LINK_OVERFLOW_PREDICTION.getValue(),
				LinkDispatcherConstants.REST_TOPIC_LINK_OVERFLOW_PREDICTION);
		topics.put(LinkConstants.GROUP_LINK_FAILED_TOPIC.getValue(),
				LinkDispatcherConstants.REST_TOPIC_LINK_FAILED);

		return topics;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Clearing only when the departing reference is the one held stops an old service that
		// unbinds after its replacement was bound from wiping the newer binding.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

}
