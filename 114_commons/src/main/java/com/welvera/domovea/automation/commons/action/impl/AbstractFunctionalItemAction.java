/*
 * Translates an operation on a functional item into one of two smart-home modules. Normally it is
 * an item-invoke module with the item UID and operation name. When variables are allowed and
 * enabled, it is instead a JavaScript script module that calls the operation with the variable's
 * current value. The module type is chosen statically from the descriptor while the super
 * constructor is still running. The configuration branch uses the useVariable flag that
 * AbstractUsingVariableAction sets. Subclasses supply the item UID and operation name.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.json.JSONArray;

public abstract class AbstractFunctionalItemAction extends AbstractUsingVariableAction {

	private static final String GENERIC_SCRIPT_ACTION_JAVASCRIPT = "JavaScript";
	/**
	 * %1$s is the escaped item UID, %2$s the operation, %3$s the escaped variable UID. Example:
	 * "fi1", "setValue", "v1" gives
	 * mbs.fim.items.get('fi1').setValue(mbs.fim.items.get('v1').value).
	 */
	private static final String GENERIC_SOURCE_ACTION_FORMAT = "mbs.fim.items.get('%1$s').%2$s(mbs.fim.items.get('%3$s').value)";

	public static final String MODULE_TYPE_CORRESPONDING_FI = "action.ItemInvokeOperation";
	public static final String MODULE_TYPE_CORRESPONDING_SCRIPT = "action.Script";

	protected AbstractFunctionalItemAction(ActionDescriptor descriptor, ActionType actionType,
			AutomationRegistry registry, int levelNesting, boolean checkConfiguration, String automationUID) {
		// Variables are disabled on this path, so the module type is always the item-invoke one.
		this(descriptor, actionType, registry, levelNesting, checkConfiguration, false, automationUID);
	}

	protected AbstractFunctionalItemAction(ActionDescriptor descriptor, ActionType actionType,
			AutomationRegistry registry, int levelNesting, boolean checkConfiguration,
			boolean canHavePropertiesVariable, String automationUID) {
		super(descriptor, actionType, getModuleTypeSmarthomeCorresponding(descriptor, canHavePropertiesVariable),
				registry, levelNesting, checkConfiguration, canHavePropertiesVariable, automationUID);
	}

	/**
	 * Static because it is evaluated inside the super(...) call, before any instance field exists.
	 * The script module is chosen only when both variables are allowed and the descriptor enables
	 * them.
	 */
	private static final String getModuleTypeSmarthomeCorresponding(ActionDescriptor descriptor,
			boolean canHavePropertiesVariable) {
		return (canHavePropertiesVariable && useVariable(descriptor)) ? MODULE_TYPE_CORRESPONDING_SCRIPT
				: MODULE_TYPE_CORRESPONDING_FI;
	}

	private static final boolean useVariable(ActionDescriptor descriptor) {
		// The descriptor is read directly because the instance flag is not yet set. A null
		// descriptor or configuration yields false.
		return (descriptor != null && descriptor.getConfiguration() != null
				&& ConfigurationUtil.getBooleanProperty(descriptor.getConfiguration(), false,
						UsingVariableActionConfiguration.CONFIGURATION_PROPERTY_USE_VARIABLE, false,
						AbstractFunctionalItemAction.class));
	}

	@Override
	protected org.eclipse.smarthome.config.core.Configuration getConfigurationFromDescriptor(
			Map<String, String> configuration) {
		return super.getConfiguration(getConfigurationPropertiesFromDescriptor(configuration));
	}

	/**
	 * Without a variable, all descriptor keys are copied, then "uid" and "operationName" are
	 * added, overwriting any same-named descriptor keys. With a variable, only "language" and
	 * "source" are emitted and the descriptor keys are dropped.
	 */
	protected Map<String, Object> getConfigurationPropertiesFromDescriptor(Map<String, String> configuration) {
		Map<String, Object> newConfiguration = new HashMap<>();
		if (!useVariable()) {
			if (configuration != null) {
				newConfiguration.putAll(configuration);
			}

			newConfiguration.put("uid", getUID());
			newConfiguration.put("operationName", getOperation());
		} else {
			newConfiguration.put("language", GENERIC_SCRIPT_ACTION_JAVASCRIPT);
			newConfiguration.put("source", buildSource());
		}

		return newConfiguration;
	}

	protected abstract String getUID();

	protected abstract String getOperation();

	private String buildSource() {
		String uidFunctionalItem = getUID();
		String operation = getOperation();
		String uidVariable = getUIDVariable();

		return String.format(GENERIC_SOURCE_ACTION_FORMAT, toScriptStringContent(uidFunctionalItem), operation,
				toScriptStringContent(uidVariable));
	}

	private static String toScriptStringContent(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"') {
				result.append('\\').append(c);
			} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				result.append(String.format("\\u%04x", (int) c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Keeps the array order and turns each element into its toString text; for example [1,"x"]
	 * becomes ["1","x"].
	 */
	protected static final List<String> getArguments(JSONArray array) {
		List<String> result = new ArrayList<>();

		for (int index = 0; index < array.length(); index++) {
			String attachment = array.get(index).toString();
			result.add(attachment);
		}

		return result;
	}
}
