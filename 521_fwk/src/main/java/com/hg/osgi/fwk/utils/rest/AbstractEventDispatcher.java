package com.hg.osgi.fwk.utils.rest;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Forwards the events of services to the REST clients: on activation the component listens to the
 * topics that are the keys of {@link #getTopics()}, and each event received is handed to
 * {@link #sendEvent(String, Map)} under the REST topic mapped to its topic, with its properties.
 */
public abstract class AbstractEventDispatcher implements EventHandler {

	private Map<String, String> topics = new HashMap<String, String>();

	private ServiceRegistration<EventHandler> registration;

	/**
	 * Sends an event to the REST clients.
	 *
	 * @param topic the REST topic
	 * @param params the properties of the event
	 */
	public abstract void sendEvent(String topic, Map<String, Object> params);

	/**
	 * @return the topics listened to (keys) and the REST topic each one is sent under (values)
	 */
	public abstract Map<String, String> getTopics();

	/**
	 * Component activation: listens to the topics of {@link #getTopics()}.
	 *
	 * @param context the component context
	 */
	protected void activate(ComponentContext context) {
		// getTopics is read once here, so later changes to what it returns are not listened to.
		topics = getTopics();
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The topics go under EVENT_TOPIC as a String array, so the event admin delivers only
		// those topics.
		props.put(EventConstants.EVENT_TOPIC, topics.keySet().toArray(new String[topics.size()]));
		registration = context.getBundleContext().registerService(EventHandler.class, this, props);
	}

	/**
	 * Component deactivation: stops listening.
	 *
	 * @param context the component context
	 */
	protected void deactivate(ComponentContext context) {
		// Guarded so a deactivation without an activation, or a second deactivation, does nothing.
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	@Override
	public void handleEvent(Event event) {
		String restTopic = topics.get(event.getTopic());
		// Skips events whose topic is not a map key exactly. For example, an event under a
		// wildcard key's subtopic is never sent.
		if (restTopic == null) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		for (String name : event.getPropertyNames()) {
			// The topic is left out of the params, since the REST topic is sent in its place.
			if (!EventConstants.EVENT_TOPIC.equals(name)) {
				params.put(name, event.getProperty(name));
			}
		}
		sendEvent(restTopic, params);
	}
}
