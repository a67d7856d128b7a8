/*
 * Validates and reads the configuration of notification actions that run through the sequence
 * admin item. The constructor hands the superclass a copy of the descriptor with the automation
 * UID added under "automationUID". It then calls each static getter on the original configuration
 * only to validate it; the results are discarded, so any exception they raise aborts construction.
 * The getters parse JSON arrays into sets: org.json for notification types and attachments, Gson
 * for variables and recipients. getUIDsToVerify later reuses getVariablesUID to list the variable
 * UIDs after the sequence admin UID.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.notifications.enums.NotificationPriority;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main class for all actions of type notification.
 */
public abstract class AbstractNotificationAction extends AbstractSequenceAdminAction {

	/**
	 * Constructor
	 * 
	 * @param descriptor
	 * @param actionType
	 * @param registry
	 * @param levelNesting
	 * @param automationUID
	 */
	public AbstractNotificationAction(ActionDescriptor descriptor, ActionType actionType, AutomationRegistry registry,
			int levelNesting, String automationUID) {
		// The superclass receives the copy built by getDescriptorCorresponding, with configuration
		// checking switched on, rather than the caller's descriptor.
		super(getDescriptorCorresponding(descriptor, automationUID), actionType, registry, levelNesting, true,
				automationUID);
	
		// This reads the caller's original descriptor, so the added "automationUID" key is not
		// present here. A null descriptor that reaches this line throws NullPointerException.
		Map<String, String> configuration = descriptor.getConfiguration();
		// Return values are ignored; each call acts as a check, and the first invalid key in this
		// order is the one reported.
		getSubject(configuration);
		getText(configuration);
		getPriority(configuration);
		getNotificationTypes(configuration);
		getAttachmentURLS(configuration);
		getVariablesUID(configuration);
		getRecipients(configuration);
		getTimeOutInMilliseconds(configuration);
	}

	private final static ActionDescriptor getDescriptorCorresponding(ActionDescriptor descriptor, String automationUID) {
		return descriptor != null ? new ActionDescriptor(descriptor.getId(), descriptor.getType(),
				descriptor.getDescription(),
				getAbstractNotificationConfigurationCorresponding(descriptor.getConfiguration(), automationUID),
				descriptor.getConfigurationConditions(), descriptor.getConfigurationActions()) : null;
	}

	/**
	 * The values are copied into a fresh HashMap, so the caller's map is left unchanged. A null
	 * configuration yields a map holding only "automationUID", and an existing "automationUID"
	 * entry is overwritten.
	 */
	private final static Map<String, String> getAbstractNotificationConfigurationCorresponding(
			Map<String, String> configuration, String automationUID) {

		Map<String, String> newConfiguration = new HashMap<>();
		if (configuration != null)
			newConfiguration.putAll(configuration);
		newConfiguration.put("automationUID", automationUID);

		return newConfiguration;
	}

	public final static String getAutomationUID(Map<String, String> descriptor) {
		return ConfigurationUtil.getStringProperty(descriptor, "automationUID", AbstractNotificationAction.class);
	}

	public final static String getSubject(Map<String, String> descriptor) {
		return ConfigurationUtil.getStringProperty(descriptor, "subject", AbstractNotificationAction.class);
	}

	public final static String getText(Map<String, String> descriptor) {
		return ConfigurationUtil.getStringProperty(descriptor, "text", AbstractNotificationAction.class);
	}

	public final static NotificationPriority getPriority(Map<String, String> descriptor) {
		return ConfigurationUtil.getEnumProperty(descriptor, "priority", NotificationPriority.class,
				AbstractNotificationAction.class);
	}

	/**
	 * Get the type of notification
	 * 
	 * @return the type of notification.
	 */
	public final static Set<NotificationType> getNotificationTypes(Map<String, String> descriptor) {

		Set<NotificationType> result = new HashSet<>();

		// "notificationTypes" is mandatory, unlike "attachments", "variables" and "recipients",
		// which fall back to an empty set when absent.
		if (!descriptor.containsKey("notificationTypes")) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterNotInConfiguration(AbstractNotificationAction.class, "notificationTypes"));
		}

		// Malformed JSON, the empty-array rejection and unknown enum names (Enum.valueOf throws
		// IllegalArgumentException) are all reported as one "value not correct" message, with the
		// original exception kept as the cause.
		try {
			result.addAll(getNotificationTypes(new JSONArray(descriptor.get("notificationTypes"))));
		} catch (JSONException | IllegalArgumentException | UnsupportedOperationException | ClassCastException ex) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterValueNotCorrect(AbstractNotificationAction.class, "notificationTypes"), ex);
		}

		return result;
	}

	private final static Set<NotificationType> getNotificationTypes(JSONArray array) {

		Set<NotificationType> result = new HashSet<>();

		// An empty array is rejected, so at least one notification type is always required.
		if (array.length() == 0) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterValueNotCorrect(AbstractNotificationAction.class, "notificationTypes"));
		}

		for (int index = 0; index < array.length(); index++) {
			// Each element is turned into text with toString, so a non-string element such as 3
			// becomes "3" and then fails the exact, case-sensitive Enum.valueOf lookup.
			String valueEnum = array.get(index).toString();
			NotificationType type = Enum.valueOf(NotificationType.class, valueEnum);
			// Repeated names collapse into one entry; ["A","A"] yields a single type.
			if (!result.contains(type))
				result.add(type);
		}

		return result;
	}

	public final static Set<String> getAttachmentURLS(Map<String, String> descriptor) {

		Set<String> result = new HashSet<>();

		if (descriptor.containsKey("attachments")) {
			try {
				result.addAll(getAttachmentURLS(new JSONArray(descriptor.get("attachments"))));
			} catch (JSONException | IllegalArgumentException | UnsupportedOperationException | ClassCastException ex) {
				throw new IllegalArgumentException(ConfigurationUtil
						.getMessageForParameterValueNotCorrect(AbstractNotificationAction.class, "attachments"), ex);
			}
		}
		return result;
	}

	private final static Set<String> getAttachmentURLS(JSONArray array) {

		Set<String> result = new HashSet<>();

		for (int index = 0; index < array.length(); index++) {
			// Elements of any JSON kind are kept as their string form, and duplicates are dropped.
			String attachement = array.get(index).toString();
			if (!result.contains(attachement))
				result.add(attachement);
		}

		return result;
	}

	public final static Set<String> getVariablesUID(Map<String, String> descriptor) {

		Set<String> result = new HashSet<>();

		// A missing key, a null value or an empty string all give an empty set; otherwise the
		// value must be a JSON array of strings.
		if (descriptor.containsKey("variables")) {
			try {
				String sVariables = descriptor.get("variables");
				if (sVariables != null && !sVariables.isEmpty()) {
					// The anonymous TypeToken subclass captures HashSet<String> at runtime so that
					// Gson builds a set of strings. The serialVersionUID exists because Guava's
					// TypeToken is Serializable.
					result = new Gson().fromJson(sVariables, new TypeToken<HashSet<String>>() {
						private static final long serialVersionUID = 1L;
					}.getType());
				}

			} catch (JsonParseException ex) {
				throw new IllegalArgumentException(ConfigurationUtil
						.getMessageForParameterValueNotCorrect(AbstractNotificationAction.class, "variables"), ex);
			}
		}
		return result;
	}

	public final static Set<String> getRecipients(Map<String, String> descriptor) {

		Set<String> result = new HashSet<>();

		// Unlike getVariablesUID, there is no null or empty-string check here, so the raw value
		// goes straight to Gson.
		if (descriptor.containsKey("recipients")) {
			try {
				String sVariables = descriptor.get("recipients");
				result = new Gson().fromJson(sVariables, new TypeToken<HashSet<String>>() {
					private static final long serialVersionUID = 1L;
				}.getType());
			} catch (JsonParseException ex) {
				throw new IllegalArgumentException(ConfigurationUtil
						.getMessageForParameterValueNotCorrect(AbstractNotificationAction.class, "recipients"), ex);
			}
		}
		return result;
	}

	private final static LocalTime getTimeOut(Map<String, String> descriptor) {
		// The value is read as a time property and parsed as an ISO local time, for example
		// "00:01:30".
		String sLocalTime = ConfigurationUtil.getTimeProperty(descriptor, "timeout", AbstractNotificationAction.class);
		LocalTime result = DateTimeUtil.getIsoLocalTime(sLocalTime);
		return result;
	}

	public final static long getTimeOutInMilliseconds(Map<String, String> descriptor) {
		// The time of day is converted to milliseconds since midnight, so "00:01:30" gives 90 ×
		// 1000 = 90000.
		return getTimeOut(descriptor).getMillisOfDay();
	}

	@Override
	protected List<String> getUIDsToVerify() {
		// The sequence admin UID always comes first, followed by the UIDs from "variables" in the
		// descriptor held by the superclass, in set order.
		List<String> result = new ArrayList<String>();
		result.add("fim:automation:SequenceAdmin");
		for (String uid : getVariablesUID(descriptor.getConfiguration())) {
			result.add(uid);
		}

		return result;
	}

	public ActionDescriptor getDescriptor() {
		return descriptor;
	}
}
