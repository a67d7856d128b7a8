/*
 * Turns a sequence assignment step into a smart-home module configuration, in one of two modes
 * chosen by whether the descriptor carries a "value" key. With a value, it maps to an
 * item-property module that writes that literal into the "value" property of the item named by
 * "uid". Without one, it maps to a JavaScript script module that copies a property of the item
 * named by "assignement.uid" into that same "value" property. The constructor,
 * getModuleTypeSmarthomeCorresponding, getUIDsToVerify and
 * getConfigurationPropertiesFromDescriptor all test the same "value" key, so module type, checked
 * UIDs and generated configuration stay in step.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.json.JSONObject;

public class AssignmentVariableAction extends AbstractAction {

	public static final String MODULE_TYPE_CORRESPONDING_SCRIPT = "action.Script";
	public static final String MODULE_TYPE_CORRESPONDING_FI = "action.ItemSetProperty";
	private static final String GENERIC_SCRIPT_ACTION_JAVASCRIPT = "JavaScript";
	private static final String GENERIC_SOURCE_ACTION_FORMAT = "%1$s = %2$s";
	/**
	 * Each placeholder receives a JSONObject.quote result, so both the item UID and the property
	 * name appear as double-quoted, escaped JavaScript string literals.
	 */
	private static final String GENERIC_SOURCE_SECTION_FORMAT = "mbs.fim.items.get(%1$s)[%2$s]"; 
	
	public AssignmentVariableAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting,
			String automationUID) {
		// The module type is computed by a static helper because it must be passed to super before
		// the instance exists.
		super(descriptor, ActionType.ASSIGNMENT_VARIABLE_ACTION, getModuleTypeSmarthomeCorresponding(descriptor),
				sequenceRegistry, levelNesting, true, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();
			
		ConfigurationUtil.checkKeyInConfiguration(configuration, "uid", this.getClass());

		String value = configuration.get("value");
		// Script mode needs a source item, and it needs a property name only when the source is
		// not read through its "value" property.
		if (value == null) {
			ConfigurationUtil.checkKeyInConfiguration(configuration, "assignement.uid", this.getClass());

			boolean assignmentUseVariable = ConfigurationUtil.getBooleanProperty(configuration, false,
					"assignement.useVariable", false, this.getClass());
			if (!assignmentUseVariable) {
				ConfigurationUtil.checkKeyInConfiguration(configuration, "assignement.property", this.getClass());
			}
		}
	}
	
	
	private final static String getModuleTypeSmarthomeCorresponding(ActionDescriptor descriptor) {
		// A null descriptor or null configuration falls through to the item-property module type.
		return (descriptor != null) && (descriptor.getConfiguration() != null) &&  (descriptor.getConfiguration().get("value") == null)  ?
					MODULE_TYPE_CORRESPONDING_SCRIPT : MODULE_TYPE_CORRESPONDING_FI;
	}

	@Override
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<String>();

		Map<String, String> configuration = descriptor.getConfiguration();

		result.add(configuration.get("uid"));
		// Only script mode refers to a second item, so only then is the source UID added for
		// verification.
		if (configuration.get("value") == null) 
			result.add(configuration.get("assignement.uid"));
	

		return result;
	}
	
	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		return super.getConfiguration(getConfigurationPropertiesFromDescriptor(configuration));
	}

	
	protected Map<String, Object> getConfigurationPropertiesFromDescriptor(Map<String, String> configuration) {
		// build configure to be transmitted the corresponding smarthome module
		Map<String, Object> newConfiguration = new HashMap<String, Object>();

		if (configuration != null) {
			// All descriptor keys are copied first; the mode-specific keys below overwrite or
			// extend them.
			newConfiguration.putAll(configuration);
		}

		String assignmentValue = configuration != null ? configuration.get("value") : null;
		if (assignmentValue != null) {
			// The target UID is read from the descriptor's own configuration, not from the map
			// passed in.
			newConfiguration.put("uid", getAssignedVariableUID());
			newConfiguration.put("propertyName", "value");
			newConfiguration.put("value", assignmentValue);
		} else {
			newConfiguration.put("language", GENERIC_SCRIPT_ACTION_JAVASCRIPT);
			newConfiguration.put("source", buildSource());
		}

		return newConfiguration;
	}

	private String getAssignedVariableUID() {
		return descriptor.getConfiguration().get("uid");
	}

	private String getAssignmentUID() {
		return descriptor.getConfiguration().get("assignement.uid");
	}

	/**
	 * With uid "v1", assignement.uid "v2" and property "temp", this yields
	 * mbs.fim.items.get("v1")["value"] = mbs.fim.items.get("v2")["temp"].
	 */
	private String buildSource() {
		return String.format(GENERIC_SOURCE_ACTION_FORMAT, buildSourceAssigned(), buildSourceAssignment());
	}

	private String buildSourceAssigned() {
		String uidAssignedVariable = getAssignedVariableUID();
		return String.format(GENERIC_SOURCE_SECTION_FORMAT, JSONObject.quote(uidAssignedVariable),
				JSONObject.quote("value"));
	}
	
	private String buildSourceAssignment() {
		String assignmentUID = getAssignmentUID();
		
		// Read with the same arguments as the constructor's check, so the source property chosen
		// here matches the keys that were validated.
		boolean useVariable = ConfigurationUtil.getBooleanProperty(descriptor.getConfiguration(), false,
				"assignement.useVariable", false, this.getClass());

		return String.format(GENERIC_SOURCE_SECTION_FORMAT, JSONObject.quote(assignmentUID),
				JSONObject.quote(useVariable ? "value"
						: descriptor.getConfiguration().get("assignement.property")));
	}
	
	/**
	 * Return the list of the configuration's fields of this item.
	 * 
	 * @return liste des champs de configuration
	 */
	public final static List<String> getConfigurationMetadata() {
		// Lists every key the two modes can read, whichever mode a descriptor uses.
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("uid");
		configurationMetadata.add("value");
		configurationMetadata.add("assignement.uid");
		configurationMetadata.add("assignement.property");
		configurationMetadata.add("assignement.useVariable");

		return configurationMetadata;
	}

}
