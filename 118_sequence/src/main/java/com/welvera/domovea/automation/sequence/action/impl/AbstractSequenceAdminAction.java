/*
 * Base for actions carried out by the sequence admin functional item. It fixes the action UID to
 * the sequence admin item and passes the element's whole configuration as a single JSON string
 * under "arguments", next to the properties the superclass derives.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.google.gson.Gson;
import com.welvera.domovea.automation.commons.action.impl.AbstractFunctionalItemAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Main class for all the actions handled by the sequence admin functional item.
 *
 */
public abstract class AbstractSequenceAdminAction extends AbstractFunctionalItemAction {

	protected AbstractSequenceAdminAction(ActionDescriptor element, ActionType type, AutomationRegistry servicesHandler,
			int levelNesting, boolean checkConfiguration, String automationUID) {
		// This overload defaults canHavePropertiesVariable to false.
		this(element, type, servicesHandler, levelNesting, checkConfiguration, false, automationUID);
	}

	protected AbstractSequenceAdminAction(ActionDescriptor element, ActionType type, AutomationRegistry servicesHandler,
			int levelNesting, boolean checkConfiguration, boolean canHavePropertiesVariable, String automationUID) {
		super(element, type, servicesHandler, levelNesting, checkConfiguration, canHavePropertiesVariable, automationUID);
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> elementConfiguration) {
		
		Map<String, Object> configuration = super.getConfigurationPropertiesFromDescriptor(elementConfiguration);
		
		// The whole configuration is passed as a single JSON argument
		List<String> args = new ArrayList<>();
		// Gson serializes the map as one JSON object, so {subject=Hi, text=Yo} becomes a single
		// argument such as {"subject":"Hi","text":"Yo"}, with key order following the map's
		// iteration.
		String arg = new Gson().toJson(elementConfiguration);
		args.add(arg);
		
		// This overwrites any "arguments" entry already present among the superclass properties.
		configuration.put("arguments", args);
		
		return super.getConfiguration(configuration);
	}
	
	@Override
	protected String getUID() {
		// This matches the first UID that AbstractNotificationAction.getUIDsToVerify lists.
		return "fim:automation:SequenceAdmin";
	}

}
