package com.welvera.domovea.automation.sequence.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.trigger.impl.AbstractTrigger;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Represent a trigger related to a specific knx address.
 */
public class KnxTrigger extends AbstractTrigger {
	/**
	 * Type for Corresponding.
	 */
	public static final String MODULE_TYPE_CORRESPONDING = "domovea.KnxTrigger";

	/**
	 * Constructor.
	 * 
	 * @param descriptor
	 *            the descriptor.
	 * @param sequenceRegistry
	 *            the sequence registry.
	 * @param automationUID
	 *            the automation UID.
	 */
	public KnxTrigger(TriggerDescriptor descriptor, SequenceRegistry sequenceRegistry, String automationUID) {
		super(descriptor, TriggerType.KNX, MODULE_TYPE_CORRESPONDING, sequenceRegistry, automationUID);
		final Map<String, String> configuration = descriptor.getConfiguration();

		// Only the presence of address is checked; its format is not validated here.
		if (!configuration.containsKey("address")) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterNotInConfiguration(getClass(), "address"));
		}
	}

	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		// Only address is forwarded; every other descriptor key is dropped from the built
		// configuration.
		final String address = configuration.get("address");
		final Map<String, Object> newConfiguration = new HashMap<String, Object>();
		newConfiguration.put("address", address);
		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Gives list of configuration key from constants.
	 * 
	 * @return the list of configuration keys
	 */
	public static final List<String> getConfigurationMetadata() {
		final List<String> configurationMetadata = new ArrayList<String>();
		// This list matches the single key the constructor requires.
		configurationMetadata.add("address");
		return configurationMetadata;
	}
}
