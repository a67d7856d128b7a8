/*
 * Posts an OSGi event with a fixed topic, carrying the rule UID and module id, each time the
 * action runs. The topic comes from the module configuration. The topic, the rule UID and the
 * EventAdmin must all be non-null at construction, otherwise an IllegalArgumentException is
 * thrown.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.type.action.EventActionConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class EventActionHandler extends AbstractActionHandler implements EventActionConstants {

	private EventAdmin eventAdmin;	

	private String eventTopic;

	private String ruleUID;

	public EventActionHandler(Action action, String ruleUID, EventAdmin eventAdmin) {
		super(action);
		
		verifyConfigurationModule(action.getConfiguration());

		if (ruleUID == null)
			throw new IllegalArgumentException(getMessageForParameterNull("ruleUID"));
		this.ruleUID = ruleUID;

		if (eventAdmin == null)
			throw new IllegalArgumentException(getMessageForParameterNull("eventAdmin"));
		this.eventAdmin = eventAdmin;
	}

	private void verifyConfigurationModule(Configuration configuration) {
		// A value that is not a String fails the cast with ClassCastException.
		eventTopic = ((String)configuration.get("eventTopic"));
		if (eventTopic == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("eventTopic"));
		}
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> context) {
		// These two properties let listeners tell which rule and which module sent the event.
		Map<String, Object> allProperties = new HashMap<String, Object>();
		allProperties.put("rule.uid", ruleUID);
		allProperties.put("module.uid", module.getId());

		Event event = new Event(eventTopic, allProperties);

		if (eventAdmin != null) {
			// postEvent is asynchronous, so execute doesn't wait for the handlers.
			eventAdmin.postEvent(event);
		} else {
			logger.warn(
					"{}: Can't post event because there is no available EventAdmin service. At module: {}",
					new Date(), module.getId());
		}
		
		// No outputs are returned.
		return null;
	}
}
