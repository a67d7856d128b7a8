/*
 * Activates a home status by invoking setCurrentHomeStatus on the home-status manager item, whose
 * UID comes from the registry. The requested status UID is passed as the only argument. It uses
 * the constructor without variable support, so the module type is always item-invoke and the
 * non-variable configuration branch always applies.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.HomeStatusActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

public class HomeStatusAction extends AbstractFunctionalItemAction {

	static final String PROPERTY_HOMESTATUSMANAGER_OPERATION = "setCurrentHomeStatus";

	public HomeStatusAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting,
			String automationUID) {
		// Configuration is checked non-null here, which the containsKey call below depends on.
		super(descriptor, ActionType.HOMESTATUS, registry, levelNesting, true, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();

		if (!configuration.containsKey(HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID)) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(),
					HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID));
		}
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// The base map copies the descriptor keys and then overwrites "uid" with the manager UID,
		// so the status UID survives only through "arguments". Example: {uid: "hs1"} becomes {uid:
		// manager UID, operationName: "setCurrentHomeStatus", arguments: ["hs1"]}.
		Map<String, Object> newConfiguration = super.getConfigurationPropertiesFromDescriptor(configuration);

		List<String> args = new ArrayList<>();
		String uid = configuration.get(HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID);
		
		args.add(uid);
		newConfiguration.put("arguments", args);

		return super.getConfiguration(newConfiguration);
	}

	@Override
	protected String getUID() {
		// Read from the registry on every call rather than cached.
		return registry.getHomeStatusManagerUID();
	}

	@Override
	protected List<String> getUIDsToVerify() {
		// Lists the requested status UID first, then the manager UID, so both must exist for the
		// action to validate.
		List<String> result = new ArrayList<>();

		result.add(descriptor.getConfiguration().get(HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID));
		result.add(registry.getHomeStatusManagerUID());

		return result;
	}

	@Override
	protected String getOperation() {
		return PROPERTY_HOMESTATUSMANAGER_OPERATION;
	}

	/**
	 * Returns a new list holding the only required configuration key.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<>();

		configurationMetadata.add(HomeStatusActionConfiguration.CONFIGURATION_PROPERTY_HOMESTATUS_UID);

		return configurationMetadata;
	}

}
