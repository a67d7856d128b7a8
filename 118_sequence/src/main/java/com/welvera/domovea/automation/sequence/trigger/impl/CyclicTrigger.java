/*
 * Wraps a descriptor as a trigger that fires on a repeating interval, with a fixed corresponding
 * module type. The constructor requires an "interval" key and passes its value through
 * ConfigurationUtil.getTimeProperty, so a value that call rejects fails at construction.
 * getConfigurationFromDescriptor then forwards only that interval, while getCorrespondingSmartHome
 * yields an empty map whenever "enable" parses as false.
 */
package com.welvera.domovea.automation.sequence.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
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
 * Represent a trigger executed cyclically.
 */
public class CyclicTrigger extends AbstractTrigger {
	/**
	 * Type for Corresponding.
	 */
	final static String MODULE_TYPE_CORRESPONDING = "domovea.CyclicTrigger";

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
	public CyclicTrigger(TriggerDescriptor descriptor, SequenceRegistry sequenceRegistry, String automationUID) {
		super(descriptor, TriggerType.CYCLIC, MODULE_TYPE_CORRESPONDING, sequenceRegistry, automationUID);
		final Map<String, String> configuration = descriptor.getConfiguration();

		if (!configuration.containsKey("interval")) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterNotInConfiguration(getClass(), "interval"));
		}

		// The returned value is not kept; the call is made so that any exception getTimeProperty
		// raises for this interval surfaces while the trigger is being built.
		ConfigurationUtil.getTimeProperty(configuration, "interval", getClass());
	}

	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		final String interval = configuration.get("interval");
		final Map<String, Object> newConfiguration = new HashMap<String, Object>();
		// Only the interval is copied, so other keys such as "enable" never reach the built
		// configuration.
		newConfiguration.put("interval", interval);
		return super.getConfiguration(newConfiguration);
	}

	@Override
	public Map<Category, List<?>> getCorrespondingSmartHome() {
		// A missing "enable" key counts as enabled. Boolean.parseBoolean is true only for "true"
		// in any letter case, so "TRUE" keeps the trigger enabled while "yes" or "1" turn it off.
		final String enableValue=descriptor.getConfiguration().containsKey("enable") ? descriptor.getConfiguration().get("enable"): null;
		final Boolean enable=enableValue!=null? Boolean.parseBoolean(enableValue):true;		
		// A disabled trigger returns a fresh empty map instead of the superclass result, so
		// nothing corresponding is produced for it.
		return enable.booleanValue()? super.getCorrespondingSmartHome() : new HashMap<Category, List<?>>();
	}

	/**
	 * Gives list of configuration key from constants.
	 * 
	 * @return the list of configuration keys
	 */
	public static final List<String> getConfigurationMetadata() {
		// "enable" is listed as a key although, unlike "interval", the constructor does not
		// require it.
		final List<String> configurationMetadata = new ArrayList<String>();
		configurationMetadata.add("interval");
		configurationMetadata.add("enable");
		return configurationMetadata;
	}
}
