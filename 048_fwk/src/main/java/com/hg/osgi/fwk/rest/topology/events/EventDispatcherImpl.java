/*
 * Publishes topology events through the OSGi EventAdmin and reports which topics it handles.
 * sendEvent wraps a topic and property map in an Event and posts it. getTopics maps an external
 * topic key to the internal updated topic from EventDispatcherConstants. The EventAdmin reference
 * is set and cleared by the bind and unbind methods.
 */
package com.hg.osgi.fwk.rest.topology.events;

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
 * Event dispatcher
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
	EventAdmin eventAdmin;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void sendEvent(String topic, Map<String, Object> params) {
		logger.debug("send event " + topic);

		Event event = new Event(topic, params); // create an event
		// postEvent delivers asynchronously, so this returns before handlers run; while EventAdmin
		// is unbound the field is null and this call throws.
		eventAdmin.postEvent(event);
	}

	@Override
	public Map<String, String> getTopics() {
		Map<String, String> topics = new HashMap<String, String>();
		topics.put("com/hg/osgi/fwk/services/topology/UPDATED", EventDispatcherConstants.TOPOLOGY_TOPIC_UPDATED);
		return topics;
	}

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // The field is cleared only when the departing service is the one held, so a late unbind
        // of an old reference keeps a newer binding.
        if (this.eventAdmin == eventAdmin) {
        	this.eventAdmin = null;
        }
    }
}
