package com.hg.osgi.fwk.utils.workflow;

/**
 * The state of a workflow step. The ERROR state carries the reason of the last failure a step
 * reported; {@link AbstractWorkflowManager} takes it (and clears it) when the step ends.
 */
public enum WorkflowStepState {
	PROCESSING,
	SUCCESS,
	ERROR;

	/**
	 * One field per constant, shared by every step and workflow in the same class loader; a failed
	 * step stores its reason on ERROR.
	 */
	private Exception failureReason;

	/**
	 * @param failureReason why the step failed
	 */
	public void setFailureReason(Exception failureReason) {
		this.failureReason = failureReason;
	}

	/** @return the reason of the last failure, or null */
	public Exception getFailureReason() {
		return failureReason;
	}
}
