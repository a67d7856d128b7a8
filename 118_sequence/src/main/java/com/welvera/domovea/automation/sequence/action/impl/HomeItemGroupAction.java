package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractFunctionalItemAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.json.JSONArray;

/**
 * the properties for this type of action
 * 
 * uid:  uid of the homeItem Group  
 * action: operation executed when the action is triggered. This property is required.
 * arguments: parameters of the operation as a json array. Optional.
 */
public class HomeItemGroupAction extends AbstractFunctionalItemAction {

	public HomeItemGroupAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.HOMEITEM_GROUP_OPERATION, sequenceRegistry, levelNesting, true, true, automationUID);
		
		Map<String, String> configuration = descriptor.getConfiguration();		
		ConfigurationUtil.checkKeyInConfiguration(configuration, "uid", this.getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration, "action", this.getClass());
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// build configure to be transmitted the corresponding smarthome module
		Map<String, Object> newConfiguration = super.getConfigurationPropertiesFromDescriptor(configuration);

		// add parameters which need some particular treatment
		String arguments = configuration.get("arguments");
		// The raw string is replaced by a list parsed from a JSON array; invalid JSON throws at
		// configuration time.
		if (arguments != null) {
			List<String> args = getArguments(new JSONArray(arguments));
			newConfiguration.put("arguments", args);
		}

		return super.getConfiguration(newConfiguration);
	}
	
	@Override
	protected String getUID() {
		return descriptor.getConfiguration().get("uid");
	}

	@Override
	protected String getOperation() {
		return descriptor.getConfiguration().get("action");
	}

	@Override
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<String>();

		// Only the group uid is verified, not its members.
		result.add(getUID());
		
		return result;
	}

	/**
	 * Return the list of the configuration's fields of this item.
	 * 
	 * @return liste des champs de configuration
	 */
	public final static List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("uid");
		configurationMetadata.add("action");
		configurationMetadata.add("arguments");

		return configurationMetadata;
	}
}
