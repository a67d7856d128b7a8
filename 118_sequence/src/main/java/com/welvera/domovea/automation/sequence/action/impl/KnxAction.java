/*
 * Configures a KNX write step. The constructor requires majorDatapointType, minorDatapointType and
 * address, and also value unless useVariable() is true. getConfigurationFromDescriptor copies only
 * these keys into a fresh map before handing it to the superclass. It adds useVariable and
 * uidVariable in the variable case, or value otherwise. The step lists no UIDs of its own to
 * verify.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractUsingVariableAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * <p>KnxAction class.</p>
 *
 */
public class KnxAction extends
		AbstractUsingVariableAction {

	/**
	 * Module type id handed to the superclass constructor.
	 */
	static final String MODULE_TYPE_CORRESPONDING = "domovea.KnxAction";
	
	/**
	 * <p>Constructor for KnxAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param sequenceRegistry a {@link com.welvera.domovea.automation.sequence.services.SequenceRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public KnxAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.KNX, KnxAction.MODULE_TYPE_CORRESPONDING, sequenceRegistry, levelNesting, true, true, automationUID);
		Map<String, String> configuration = this.descriptor.getConfiguration();
		ConfigurationUtil.checkKeyInConfiguration(configuration, "majorDatapointType", this.getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration, "minorDatapointType", this.getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration, "address", this.getClass());
		// A literal value is required only when no variable is used; the variable case carries
		// uidVariable instead.
		if (!this.useVariable()){
			ConfigurationUtil.checkKeyInConfiguration(configuration, "value", this.getClass());
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Specific to KnxAction
	 */
	@Override
	protected Configuration getConfigurationFromDescriptor(
			Map<String, String> configuration) {
		String majorDatapointType = configuration.get("majorDatapointType");
		String minorDatapointType = configuration.get("minorDatapointType");
		String address = configuration.get("address");
		String value = null;
		// Read unconditionally but stored only in the variable case; the branch is decided by
		// useVariable(), not by this string.
		final String sUseVariable = configuration.get("useVariable");
		if (!this.useVariable()){
			value = configuration.get("value");
		}
		
		// Rebuilding the map drops any other descriptor keys. For example, a configuration with an
		// extra key and no variable leaves only major, minor, address and value.
		Map<String, String> newConfiguration = new HashMap<String, String>();
		newConfiguration.put("majorDatapointType", majorDatapointType);
		newConfiguration.put("minorDatapointType", minorDatapointType);
		newConfiguration.put("address", address);
		if (this.useVariable()){
			newConfiguration.put("useVariable", sUseVariable);
			// The variable UID comes from the inherited getUIDVariable, not straight from this
			// configuration.
			newConfiguration.put("uidVariable", getUIDVariable());
		} else {
			newConfiguration.put("value", value);			
		}
		return super.getConfigurationFromDescriptor(newConfiguration);
	}
	
	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		// Lists the keys of both variants, though a given step stores either value or useVariable
		// and uidVariable.
		List<String> metadata = new ArrayList<String>();
		metadata.add("majorDatapointType");
		metadata.add("minorDatapointType");
		metadata.add("address");
		metadata.add("value");
		metadata.add("useVariable");
		metadata.add("uidVariable");
		return metadata;
	}
	
	/** {@inheritDoc} */
	protected List<String> getUIDsToVerify() {
		return new ArrayList<String>();
	}

	
}
