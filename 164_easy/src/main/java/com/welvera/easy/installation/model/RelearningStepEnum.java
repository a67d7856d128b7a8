package com.welvera.easy.installation.model;

import com.welvera.easy.services.workflow.WorkflowState;

/**
 * Relearning step enumeration.
 */
public enum RelearningStepEnum implements WorkflowState {

	/**
	 * None step.
	 */
	NONE(-1),
	/**
	 * Initializing relearning process.
	 */
	INITIALIZING(0),
	/**
	 * Scanning for RF products process.
	 */
	RF_SCANNING(1),
	/**
	 * Relearning RF products.
	 */
	RF_RELEARNING(2),
	/**
	 * Relearning TP Products.
	 */
	TP_RELEARNING(3),
	/**
	 * Finalizing relearning process.
	 */
	FINALIZING(4);

	private int intValue;

	private RelearningStepEnum(final int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return this.intValue;
	}
}
