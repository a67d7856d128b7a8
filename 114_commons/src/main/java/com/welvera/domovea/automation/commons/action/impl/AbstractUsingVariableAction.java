/*
 * Adds optional variable binding to an action. When the subclass allows it, the constructor reads
 * the useVariable flag from the descriptor configuration. If the flag is set, it checks for and
 * stores the variable UID, which is then added to the UIDs to validate.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.List;
import java.util.Map;

public abstract class AbstractUsingVariableAction extends AbstractAction {

	/**
	 * Stays false, with uidVariable null, whenever the subclass does not allow variables.
	 */
	private boolean useVariable = false;
	private String uidVariable;

	protected AbstractUsingVariableAction(ActionDescriptor descriptor, ActionType actionType,
			String moduleTypeSmarthome, AutomationRegistry registry, int levelNesting, boolean checkConfiguration,
			boolean canHavePropertiesVariable, String automationUID) {
		super(descriptor, actionType, moduleTypeSmarthome, registry, levelNesting, checkConfiguration, automationUID);

		if (canHavePropertiesVariable) {
			// Reads this.descriptor, which the super constructor has already checked and assigned.
			Map<String, String> configuration = this.descriptor.getConfiguration();

			this.useVariable = ConfigurationUtil.getBooleanProperty(configuration, false,
					UsingVariableActionConfiguration.CONFIGURATION_PROPERTY_USE_VARIABLE, false, this.getClass());
			if (this.useVariable) {
				// The key is checked before it is read, so the stored variable UID comes from a
				// key that was confirmed present.
				ConfigurationUtil.checkKeyInConfiguration(configuration,
						UsingVariableActionConfiguration.CONFIGURATION_PROPERTY_UID_VARIABLE, this.getClass());
				this.uidVariable = configuration.get(UsingVariableActionConfiguration.CONFIGURATION_PROPERTY_UID_VARIABLE);
			}
		}
	}

	protected final boolean useVariable() {
		return this.useVariable;
	}

	protected final String getUIDVariable() {
		return this.uidVariable;
	}

	@Override
	public List<String> getUIDsToVerifyForValidation() {
		List<String> result = super.getUIDsToVerifyForValidation();

		// Adds the variable UID at most once. Example: [a] with variable v gives [a, v]; [v] stays
		// [v]. This relies on getUIDsToVerify returning a mutable list.
		if (useVariable() && !result.contains(getUIDVariable())) {
			result.add(getUIDVariable());
		}
		return result;
	}

}
