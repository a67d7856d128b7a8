/*
 * Enumerates the six discovery workflow states, each with a fixed integer code from 0 to 5 that
 * getIntValue exposes through the WorkflowState contract.
 */
package com.welvera.easy.installation.model;

import com.welvera.easy.services.workflow.WorkflowState;

/**
 * Relearning state.
 */
public enum DiscoveryState implements WorkflowState {
	/** Idle. */
	IDLE(0),
	/** Running. */
	RUNNING(1),
	/** Failed. */
	FAILED(2),
	/** Canceling. */
	CANCELING(3),
	/** Canceled. */
	CANCELED(4),
	/** Finished. */
	FINISHED(5);

	private int intValue;

	private DiscoveryState(final int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return this.intValue;
	}
}
