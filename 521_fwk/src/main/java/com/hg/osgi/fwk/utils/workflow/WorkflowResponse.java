package com.hg.osgi.fwk.utils.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a workflow run: whether it succeeded, and the errors its steps reported.
 */
public class WorkflowResponse {

	private final boolean success;
	private final List<Exception> failureReasons;

	/**
	 * @param success whether the workflow succeeded
	 * @param failureReasons the errors the steps reported (null for none)
	 */
	public WorkflowResponse(boolean success, List<Exception> failureReasons) {
		this.success = success;
		// Copied so later changes to the caller's list do not show here. getFailureReasons returns
		// this copy itself, so callers can still change it.
		this.failureReasons = failureReasons == null ? new ArrayList<Exception>() : new ArrayList<Exception>(failureReasons);
	}

	/** @return whether the workflow succeeded */
	public boolean isSuccess() {
		return success;
	}

	/** @return the errors the steps reported, in order (empty when none) */
	public List<Exception> getFailureReasons() {
		return failureReasons;
	}
}
