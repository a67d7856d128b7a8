/*
 * Extends notification actions for the variants that wait for an answer. The constructor defaults
 * "notificationTypes" to CLIENT_APPLICATION when it is absent and checks "timeoutAction".
 * getCorrespondingSmartHome looks up connector topics from the rule wrapper and writes them as the
 * ok, cancel and timeout topics into the configuration. It then builds the superclass mapping,
 * appends a wait-event action listening on the continue and stop topics, and keeps the continue
 * connector's triggers. getTopics reads those topic keys back into an AcknowledgementBean.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.google.gson.Gson;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.enums.TimeoutAction;
import com.welvera.domovea.notifications.beans.AcknowledgementBean;
import com.welvera.domovea.notifications.enums.NotificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;

/**
 * Main action for all the notification actions which requires an answer
 *
 */
public abstract class AbstractNotificationWithAnswerAction extends AbstractNotificationAction {

	/**
	 * Constructor
	 * 
	 * @param descriptor
	 * @param actionType
	 * @param registry
	 * @param levelNesting
	 * @param automationUID
	 */
	public AbstractNotificationWithAnswerAction(ActionDescriptor descriptor, ActionType actionType,
			AutomationRegistry registry, int levelNesting, String automationUID) {
		// The copy with the default notification types is what the parent constructor validates.
		// This is why its mandatory "notificationTypes" check passes when the caller omitted the
		// key; the parent then adds "automationUID" on top.
		super(getDescriptorCorresponding(descriptor), actionType, registry, levelNesting, automationUID);
	
		Map<String, String> configuration = descriptor.getConfiguration();
		// Only "timeoutAction" is checked here, against the caller's original configuration; its
		// value is discarded.
		getTimeoutAction(configuration);
	}

	private final static ActionDescriptor getDescriptorCorresponding(ActionDescriptor descriptor) {
		return descriptor != null ? new ActionDescriptor(descriptor.getId(), descriptor.getType(),
				descriptor.getDescription(), getConfigurationCorresponding(descriptor.getConfiguration()),
				descriptor.getConfigurationConditions(), descriptor.getConfigurationActions()) : null;
	}

	private final static Map<String, String> getConfigurationCorresponding(Map<String, String> configuration) {

		Map<String, String> newConfiguration = new HashMap<>();
		if (configuration != null)
			newConfiguration.putAll(configuration);

		if (!newConfiguration.containsKey("notificationTypes")) {

			Set<NotificationType> types = new HashSet<>();
			types.add(NotificationType.CLIENT_APPLICATION);
			// Gson writes the enum set as a JSON array of constant names, e.g.
			// ["CLIENT_APPLICATION"], which is the form getNotificationTypes parses back.
			newConfiguration.put("notificationTypes", new Gson().toJson(types));
		}

		return newConfiguration;
	}

	public final static AcknowledgementBean getTopics(Map<String, String> configuration) {
		String topicOK = null;
		String topicCancel = null;
		String topicTimeout = null;
		if (configuration != null) {
			// The Yes/No keys are read after the Ok/Cancel keys, so when both are present the
			// Yes/No values win. Missing keys stay null, and a null configuration gives a bean
			// with three nulls.
			if(configuration.containsKey("topicOkAction")) {
				topicOK = configuration.get("topicOkAction");
			}
			if(configuration.containsKey("topicCancelAction")) {
				topicCancel = configuration.get("topicCancelAction");
			}
			if(configuration.containsKey("topicYesAction")) {
				topicOK = configuration.get("topicYesAction");
			}
			if(configuration.containsKey("topicNoAction")) {
				topicCancel = configuration.get("topicNoAction");
			}
			if(configuration.containsKey("topicTimeoutAction")) {
				topicTimeout = configuration.get("topicTimeoutAction");
			}
		}
		return new AcknowledgementBean(topicOK, topicCancel, topicTimeout);
	}
	
	protected final TimeoutAction getTimeoutAction(Map<String, String> descriptor) {
		// Error messages name the concrete subclass because this.getClass() is passed, unlike the
		// static getters, which name AbstractNotificationAction.
		return ConfigurationUtil.getEnumProperty(descriptor,"timeoutAction", TimeoutAction.class, this.getClass());
	}
	
	/**
	 * Construct a {@link Action} which wait a specific event.
	 * 
	 * @param topic 	to wait
	 * @return			the action representing the wait action.
	 */
	protected Action getWaitEventAction(String topic, String optionalTopic2, String optionalTopic3) {
		// A random UUID gives each wait action a distinct UID, even for repeated calls with the
		// same topics.
		String uid = "action-" + UUID.randomUUID();
		
		Map<String, String> configuration = new HashMap<>();
		configuration.put("eventTopic", topic);
		// Optional topics may be null and are stored as null values; the map is then wrapped
		// read-only before it goes into the Configuration.
		configuration.put("eventTopic2", optionalTopic2);
		configuration.put("eventTopic3", optionalTopic3);
		
		return new Action(uid, "domovea.WaitEventAction", new Configuration(Collections.unmodifiableMap(configuration)), null);
	}
	
	/**
	 * Get for a specific list of {@link Trigger} the associated category {@link Category#TRIGGER_CONNECTOR}.
	 * 
	 * @param mapTriggers 	multi-category list.
	 * @return				the topic associated to the first trigger of type "Event".
	 */
	protected String getTopicConnector(Map<Category, List<?>> mapTriggers) {
		String result = null;
		
		if(mapTriggers != null && mapTriggers.containsKey(Category.TRIGGER_CONNECTOR)) {
			// The cast is unchecked; the list under TRIGGER_CONNECTOR is assumed to hold Trigger
			// objects.
			result = getTopicConnector((List<Trigger>) mapTriggers.get(Category.TRIGGER_CONNECTOR));
		}
		
		return result;
	}
	
	/**
	 * Get for a specific list of {@link Trigger} the field "topicFilter".
	 * 
	 * @param triggers 		list of triggers
	 * @return				the topic associated to the first trigger of type "Event".
	 */
	protected String getTopicConnector(List<Trigger> triggers) {
		String result = null;
		
		if(triggers != null && !triggers.isEmpty()) {
			for (Trigger trigger : triggers) {
				// Only the first trigger typed "trigger.Event" counts, because later ones are
				// skipped once result is set. That trigger must have a "topicFilter" entry, since
				// toString is called on it.
				if(result == null && trigger.getTypeUID().equals("trigger.Event")) {
					result = trigger.getConfiguration().get("topicFilter").toString();
				}
			}
			
		}
		
		return result;
	}
	
	protected Map<Category, List<?>> addWaitEventAction(Map<Category, List<?>> listToModify, String topic,
			String optionalTopic2, String optionalTopic3) {
		// Only the outer map is copied. An existing ACTION list is the same object as in the
		// caller's map, so the add below is visible there too; a null input starts from an empty
		// EnumMap.
		Map<Category, List<?>> result = (listToModify != null) ? new HashMap<>(listToModify)
				: new EnumMap<>(Category.class);

		List<Action> actions = result.containsKey(Category.ACTION) ? (List<Action>) result.get(Category.ACTION)
				: new ArrayList<>();
		actions.add(getWaitEventAction(topic, optionalTopic2, optionalTopic3));

		result.put(Category.ACTION, actions);

		return result;
	}

	protected Map<Category, List<?>> getCorrespondingSmartHome(boolean hasCancelAction) {

		// The topics of the connectors are stored in the configuration
		Map<String, String> configuration = descriptor.getConfiguration();

		// This is read before the topics are written, and it selects which topic, if any, becomes
		// the timeout topic.
		TimeoutAction timeoutAction = getTimeoutAction(configuration);
		
		// configuration to topic
		Map<Category, List<?>> connectorContinueSequence = this.ruleWrapper != null ? ruleWrapper.getConnector(levelNesting, this.automationUID) : new EnumMap<>(Category.class);
		String topicContinueSequence = getTopicConnector(connectorContinueSequence); // Get the first trigger with 'trigger.Event'
		Map<Category, List<?>> connectorStopSequence = this.ruleWrapper != null ? ruleWrapper.getConnector(levelNesting, this.automationUID) : new EnumMap<>(Category.class);
		String topicStopSequence = getTopicConnector(connectorStopSequence); // Get the first trigger with 'trigger.Event'
				
		// The topics are put into the map returned by descriptor.getConfiguration() before the
		// superclass mapping is built, so that mapping receives them. The cancel topic is only
		// added when hasCancelAction is true.
		configuration.put("topicOkAction", topicContinueSequence);
		if(hasCancelAction) {
			configuration.put("topicCancelAction", topicStopSequence);
		}

		// Any other timeout action leaves "topicTimeoutAction" untouched.
		if (timeoutAction ==  TimeoutAction.CONTINUE_SEQUENCE) {
			configuration.put("topicTimeoutAction", topicContinueSequence);
		} else if (timeoutAction ==  TimeoutAction.STOP_SEQUENCE) {
			configuration.put("topicTimeoutAction", topicStopSequence);
		}
				
		Map<Category, List<?>> result = super.getCorrespondingSmartHome(configuration);
		
		// Waiting for an event
		result = addWaitEventAction(result, topicContinueSequence, topicStopSequence, null);

		// Keep the trigger connector of the continue sequence
		if(connectorContinueSequence.containsKey(Category.TRIGGER_CONNECTOR)) {
			// This replaces any TRIGGER_CONNECTOR entry produced by the superclass mapping.
			result.put(Category.TRIGGER_CONNECTOR, connectorContinueSequence.get(Category.TRIGGER_CONNECTOR));
		}
		
		return result;
	}
	
	public static final List<String> getConfigurationMetadata() {
		
		// A new list is built on each call, so callers may modify it. "notificationTypes" and
		// "recipients" are not among the listed keys.
		List<String> configurationMetadata = new ArrayList<>();
		configurationMetadata.add("subject");
		configurationMetadata.add("text");
		configurationMetadata.add("priority");
		configurationMetadata.add("attachments");
		configurationMetadata.add("variables");
		configurationMetadata.add("timeout");
		configurationMetadata.add("timeoutAction");

		return configurationMetadata;
	}

}
