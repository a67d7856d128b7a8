package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>NotificationAction class.</p>
 *
 */
public class NotificationAction extends AbstractNotificationAction {
	
	/**
	 * Name of the method invoked to carry out the notification.
	 */
	public final static String METHOD_TO_CALL = "executeNotificationAction";
	
	/**
	 * <p>Constructor for NotificationAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param registry a {@link com.welvera.domovea.automation.commons.services.AutomationRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public NotificationAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.NOTIFICATION, registry, levelNesting, automationUID);
	}

	/** {@inheritDoc} */
	protected String getOperation() {
		return NotificationAction.METHOD_TO_CALL;
	}

	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		// Keys accepted in a notification action's configuration.
		List<String> metadata = new ArrayList<String>();
		metadata.add("subject");
		metadata.add("text");
		metadata.add("priority");
		metadata.add("notificationTypes");
		metadata.add("attachments");
		metadata.add("variables");
		metadata.add("recipients");
		metadata.add("timeout");
		return metadata;
	}
	
}
