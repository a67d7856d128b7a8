/*
 * Relays localization service events to REST clients as an OSGi component. getTopics supplies the
 * table from service topics to REST topics, and sendEvent posts events through the EventAdmin set
 * by the SCR bind and unbind methods. sendEvent needs a bound EventAdmin, because the field is
 * null after unbinding.
 */
package com.welvera.easy.rest.localization.events;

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
 * Implements the {@link AbstractEventDispatcher} for localization events
 * 
 *
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

	@Reference
	EventAdmin eventAdmin;
	/**
	 * Defines the logger
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Posts an event on the given topic
	 */
	@Override
	public void sendEvent(final String topic, final Map<String, Object> params) {
		logger.debug("send event " + topic);
		final Event event = new Event(topic, params);
		// postEvent delivers asynchronously, so this returns without waiting for handlers; if
		// eventAdmin is null this call throws NullPointerException.
		eventAdmin.postEvent(event);
	}

	/**
	 * Returns the mapping between service topics and REST topics
	 */
	@Override
	public Map<String, String> getTopics() {
		// A new map is built on each call, so a caller can change the result without affecting
		// later calls. Each key is a service topic and its value is the REST topic it maps to.
		final Map<String, String> topics = new HashMap<>();
		topics.put("com/welvera/knxng/services/localization/REFRESH", "com/hager/txa100/localization/REFRESH");
		topics.put("com/welvera/knxng/services/localization/STARTED", "com/hager/txa100/localization/STARTED");
		topics.put("com/welvera/knxng/services/localization/STOPPED", "com/hager/txa100/localization/STOPPED");
		topics.put("com/welvera/knxng/services/localization/UPDATED", "com/hager/txa100/localization/UPDATED");
		topics.put("com/welvera/knxng/services/localizationitem/ADDED", "com/hager/txa100/localizationitems/ADDED");
		topics.put("com/welvera/knxng/services/localizationitem/REMOVED", "com/hager/txa100/localizationitems/REMOVED");
		topics.put("com/welvera/knxng/services/localization/ERROR", "com/hager/txa100/localization/ERROR");
		topics.put("com/welvera/knxng/services/localization/visualization/STARTED", "com/hager/txa100/localization/visualization/STARTED");
		topics.put("com/welvera/knxng/services/localization/visualization/STOPPED", "com/hager/txa100/localization/visualization/STOPPED");
		topics.put("com/welvera/knxng/services/visualization/ADDED", "com/hager/txa100/visualization/ADDED");
		topics.put("com/welvera/knxng/services/visualization/DELETED", "com/hager/txa100/visualization/DELETED");
		return topics;
	}

	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		// The identity check ignores the unbinding of any service other than the one held, so a
		// replacement bound before the old one is unbound stays in place.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
