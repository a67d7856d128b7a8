/*
 * Validates a "delay" setting of digits on construction and, when the module configuration is
 * built, converts it from seconds to milliseconds for the "domovea.DelayAction" module.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.smarthome.config.core.Configuration;

public class DelayAction extends AbstractAction{
	
	/**
	 * Anchored at both ends, so a value with a sign, space or decimal point is rejected.
	 */
	private final static String REGEX_DELAY = "^[0-9]*$";
	static final String MODULE_TYPE_CORRESPONDING = "domovea.DelayAction";

	public DelayAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.DELAY, MODULE_TYPE_CORRESPONDING, sequenceRegistry, levelNesting, true, automationUID);
		
		Map<String, String> configuration = descriptor.getConfiguration();	
		
		// Presence is checked first because matching a null string would throw a
		// NullPointerException instead of a descriptive error.
		if (!configuration.containsKey("delay")) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "delay"));
		}
		
		Pattern pattern = Pattern.compile(REGEX_DELAY);
		String delay = configuration.get("delay"); 
		Matcher matcher = pattern.matcher(delay);
		if (!matcher.find()) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "delay"));
		}
	}
	
	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
				
		Map<String, String> newConfiguration = new HashMap<String, String>();
		
		// the configured delay is in seconds, the smarthome module expects milliseconds
		String sDelay = configuration.get("delay");
		int delay = Integer.parseInt(sDelay);
		
		// A delay of "5" becomes "5000".
		newConfiguration.put("delay", Integer.toString(delay*1000) );

		// Only the converted delay is passed on; any other descriptor keys are not forwarded.
		return super.getConfigurationFromDescriptor(newConfiguration);
	}
	
	public final static List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("delay");

		return configurationMetadata;
	}

	@Override
	protected List<String> getUIDsToVerify() {
		// A delay refers to no item, so there is nothing to verify.
		return new ArrayList<String>();
	}

}
