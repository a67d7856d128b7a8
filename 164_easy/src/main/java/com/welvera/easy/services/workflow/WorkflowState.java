package com.welvera.easy.services.workflow;

/**
 * Implementations map each workflow state to an int value.
 */
public interface WorkflowState {
	/**
	 * returns an int value representing the given workflow state.
	 * 
	 * @return int value of the state
	 */
	public abstract int getIntValue();
}
