package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractFunctionalItemAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>StopAction class.</p>
 *
 */
public class StopAction extends AbstractFunctionalItemAction {
	
	/**
	 * Operation value sent to stop a sequence.
	 */
	private static final String SEQUENCE_OPERATION_STOP = "stop";
	
	
	/**
	 * <p>Constructor for StopAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param sequenceRegistry a {@link com.welvera.domovea.automation.sequence.services.SequenceRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public StopAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.STOP, sequenceRegistry, levelNesting, true, automationUID);
	}

	/** {@inheritDoc} */
	protected String getUID() {
		// A stop always targets the automation that contains it, so no "uid" key is configured.
		return this.automationUID;
	}
	
	/** {@inheritDoc} */
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<String>();
		result.add(getUID());
		return result;
	}

	/** {@inheritDoc} */
	protected String getOperation() {
		// Constant operation, so no "operation" key is read.
		return StopAction.SEQUENCE_OPERATION_STOP;
	}

	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		// no metadata
		return new ArrayList<>();
	}

}
