/*
 * Configures a step that applies a SequenceOperation to the item named by the uid entry. The
 * constructor requires uid and parses operation into the enum. getOperation parses the operation
 * again on each call and returns the enum's value string. The uid is the only UID listed for
 * verification.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractFunctionalItemAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.enums.SequenceOperation;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>SequenceAction class.</p>
 *
 */
public class SequenceAction extends AbstractFunctionalItemAction {
	
	/**
	 * <p>Constructor for SequenceAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param sequenceRegistry a {@link com.welvera.domovea.automation.sequence.services.SequenceRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public SequenceAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.SEQUENCE_OPERATION, sequenceRegistry, levelNesting, true, automationUID);
		final Map<String, String> configuration = this.descriptor.getConfiguration();
		// Only the key's presence is checked; getUID later returns whatever value is stored under
		// it.
		if (!configuration.containsKey("uid")){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "uid"));
		}
		// The parsed value is discarded here; getOperation repeats the same call each time it
		// needs the operation.
		ConfigurationUtil.getEnumProperty(configuration, "operation", SequenceOperation.class, this.getClass());
	}

	/** {@inheritDoc} */
	protected String getUID() {
		return this.descriptor.getConfiguration().get("uid");
	}
	
	/** {@inheritDoc} */
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<String>();
		// A single-element list holding the configured target uid.
		result.add(getUID());
		return result;
	}

	/** {@inheritDoc} */
	protected String getOperation() {
		SequenceOperation operation = ConfigurationUtil.getEnumProperty(this.descriptor.getConfiguration(), "operation", SequenceOperation.class, this.getClass());
		// Returns the enum's value string rather than the raw configuration text.
		return operation.getValue();
	}
	
	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		List<String> metadata = new ArrayList<String>();
		metadata.add("uid");
		metadata.add("operation");
		return metadata;
	}

}
