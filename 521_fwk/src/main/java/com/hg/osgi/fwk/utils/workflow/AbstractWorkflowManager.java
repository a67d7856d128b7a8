package com.hg.osgi.fwk.utils.workflow;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a workflow in the calling thread: from {@link #getFirstStep()}, each step processes the
 * previous step's output and then names the next step. The workflow succeeds when no step ended
 * in {@link WorkflowStepState#ERROR}; the failure reasons of the failed steps are collected in the
 * response.
 */
public abstract class AbstractWorkflowManager implements WorkflowManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Volatile, so a stop() from another thread is seen by the loop in launch() before the next
	 * step starts.
	 */
	private volatile boolean stopped;

	/** @return the step the workflow starts with */
	public abstract AbstractWorkflowStep getFirstStep();

	/** Called once the workflow has been asked to stop. */
	protected abstract void afterStop();

	@Override
	public WorkflowResponse launch() {
		// Reset on each launch, so a stop() called before launch has no effect on the run.
		stopped = false;
		boolean success = true;
		List<Exception> failures = new ArrayList<Exception>();
		Object output = null;
		AbstractWorkflowStep step = getFirstStep();
		while (step != null && !stopped) {
			logger.debug("Workflow step {} starts", step.getName());
			step.setState(WorkflowStepState.PROCESSING);
			output = step.process(output);
			AbstractWorkflowStep next = step.getNextStep();
			if (step.getState() == WorkflowStepState.ERROR) {
				success = false;
				// The reason lives on the shared ERROR constant; clearing it keeps it from being
				// charged again to a later failed step.
				Exception reason = WorkflowStepState.ERROR.getFailureReason();
				if (reason != null) {
					failures.add(reason);
					WorkflowStepState.ERROR.setFailureReason(null);
				}
			}
			step = next;
		}
		// A stopped run never counts as success, even when no step failed.
		return new WorkflowResponse(success && !stopped, failures);
	}

	@Override
	public void stop() {
		stopped = true;
		afterStop();
	}
}
