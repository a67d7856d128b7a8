/*
 * Selects a tariff for a subscription by setting the property "currentTariff" on the subscription
 * item through the action.ItemSetProperty module. The constructor requires both the subscription
 * and tariff keys. Translation maps them to "uid", "propertyName" and "value" and drops every
 * other descriptor key. Both UIDs are listed for validation.
 */
package com.welvera.domovea.automation.commons.action.impl;

import com.welvera.domovea.automation.commons.action.TariffActionConfiguration;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

public class TariffAction extends AbstractAction {

	public static final String MODULE_TYPE_CORRESPONDING = "action.ItemSetProperty";

	public TariffAction(ActionDescriptor descriptor, AutomationRegistry automationRegistry, int levelNesting,
			String automationUID) {
		// Passes checkConfiguration as true, so the configuration is non-null when the keys are
		// checked below.
		super(descriptor, ActionType.TARIFF, MODULE_TYPE_CORRESPONDING, automationRegistry, levelNesting, true,
				automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();

		// The subscription key is checked before the tariff key.
		ConfigurationUtil.checkKeyInConfiguration(configuration,
				TariffActionConfiguration.CONFIGURATION_PROPERTY_SUBSCRIPTION_UID, getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration,
				TariffActionConfiguration.CONFIGURATION_PROPERTY_TARIFF_UID, getClass());
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// Example: {uidSubscription: "s1", uidTariff: "t2"} becomes {uid: "s1", propertyName:
		// "currentTariff", value: "t2"}. This fresh map then goes through the base read-only view
		// and copy.
		Map<String, String> newConfiguration = new HashMap<>();

		String uidSubscription = configuration.get(TariffActionConfiguration.CONFIGURATION_PROPERTY_SUBSCRIPTION_UID);
		String uidTariff = configuration.get(TariffActionConfiguration.CONFIGURATION_PROPERTY_TARIFF_UID);

		newConfiguration.put("uid", uidSubscription);
		newConfiguration.put("propertyName", "currentTariff");
		newConfiguration.put("value", uidTariff);

		return super.getConfigurationFromDescriptor(newConfiguration);
	}

	/**
	 * Keys are listed in the same order the constructor checks them.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<>();
		configurationMetadata.add(TariffActionConfiguration.CONFIGURATION_PROPERTY_SUBSCRIPTION_UID);
		configurationMetadata.add(TariffActionConfiguration.CONFIGURATION_PROPERTY_TARIFF_UID);

		return configurationMetadata;
	}

	@Override
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<>();

		Map<String, String> configuration = descriptor.getConfiguration();
		// A null configuration yields an empty list; otherwise the subscription UID comes first,
		// then the tariff UID.
		if (configuration != null) {
			result.add(configuration.get(TariffActionConfiguration.CONFIGURATION_PROPERTY_SUBSCRIPTION_UID));
			result.add(configuration.get(TariffActionConfiguration.CONFIGURATION_PROPERTY_TARIFF_UID));
		}

		return result;
	}

}
