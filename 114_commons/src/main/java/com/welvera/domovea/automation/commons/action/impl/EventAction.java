/*
 * Posts an event on a configured topic. The constructor requires the "topic" key. Translation
 * replaces the whole descriptor configuration with a single "eventTopic" entry for the
 * domovea.EventAction module, and the action reports no UIDs to validate.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.EventActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

public class EventAction extends AbstractAction {

	public static final String MODULE_TYPE_CORRESPONDING = "domovea.EventAction";

	public EventAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting,
			String automationUID) {
		// Passes checkConfiguration as true, so the configuration is known to be non-null before
		// containsKey is called.
		super(descriptor, ActionType.EVENT, MODULE_TYPE_CORRESPONDING, registry, levelNesting, true, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();

		// Only key presence is checked; a topic mapped to null passes and is forwarded as a null
		// eventTopic.
		if (!configuration.containsKey(EventActionConfiguration.CONFIGURATION_PROPERTY_TOPIC)) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(),
					EventActionConfiguration.CONFIGURATION_PROPERTY_TOPIC));
		}
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// Example: {topic: "a/b", other: "x"} becomes {eventTopic: "a/b"}; every other descriptor
		// key is dropped.
		String topic = configuration.get(EventActionConfiguration.CONFIGURATION_PROPERTY_TOPIC);
		Map<String, String> newConfiguration = new HashMap<>();
		newConfiguration.put("eventTopic", topic);

		return super.getConfigurationFromDescriptor(newConfiguration);
	}

	/**
	 * Returns a new list of the accepted configuration keys on each call.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<>();
		configurationMetadata.add(EventActionConfiguration.CONFIGURATION_PROPERTY_TOPIC);

		return configurationMetadata;
	}

	@Override
	protected List<String> getUIDsToVerify() {
		return new ArrayList<>();
	}
	
}
