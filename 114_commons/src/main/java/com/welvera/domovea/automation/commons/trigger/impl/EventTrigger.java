package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

public class EventTrigger extends AbstractTrigger {

	/** The UID of the module in smarthome corresponding to this trigger. */
	public static final String MODULE_TYPE_CORRESPONDING = "trigger.Event";
	
	/**
	 * Constructs an instance of {@link EventTrigger}. 
	 * 
	 * @param descriptor		 the descriptor in link with the trigger
	 * @param registry			 the automation registry
	 * @param automationUID		 the automation UID
	 * @throws IllegalArgumentException either descriptor is <b>null</b> either the type of the trigger is not the right one
	 * either the registry is <b>null</b>
	 * either the automationUID is <b>null</b> either the parameter "topic" is not present in the configuration of descriptor
	 * 
	 */
	public EventTrigger(TriggerDescriptor descriptor, AutomationRegistry registry, String automationUID) {
		// The parent checks the descriptor, type and configuration first, so the configuration
		// read below is known to be non-null.
		super(descriptor, TriggerType.EVENT, MODULE_TYPE_CORRESPONDING, registry, automationUID);

		// Gets topic
		Map<String, String> configuration = descriptor.getConfiguration();
		// Only the key's presence is checked; a present key with a null or empty value is
		// accepted.
		if (!configuration.containsKey("topic")) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), "topic"));
		}
	}

	/**
	 * Only the topic is passed on, renamed to the Smarthome key "topicFilter"; any other
	 * descriptor entries are dropped.
	 */
	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// Gets Topic
		String topic = configuration.get("topic");

		final Map<String, Object> newConfiguration = new HashMap<String, Object>();
		// A null topic value is stored as null rather than rejected.
		newConfiguration.put("topicFilter", topic);
		return super.getConfiguration(newConfiguration);
	}

	// CONFIGURATION
	
	/**
	 * Returns the list of elements contained in the configuration of this trigger.
	 * 
	 * @return the list of elements contained in the configuration of this trigger
	 */
	public final static List<String> getConfigurationMetadata() {
		// The topic key is the one entry this trigger's configuration needs, matching the check in
		// the constructor.
		final List<String> configurationMetadata = new ArrayList<String>();
		configurationMetadata.add("topic");
		return configurationMetadata;
	}
}
