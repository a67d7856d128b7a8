package com.hg.osgi.fwk.utils.workflow;

/**
 * A workflow: a chain of steps run one after the other, each choosing the next by its outcome.
 */
public interface WorkflowManager {

	/**
	 * Runs the workflow from its first step until a step has no next step or the workflow is
	 * stopped.
	 *
	 * @return whether every step succeeded, and the failures reported
	 */
	WorkflowResponse launch();

	/**
	 * Stops the workflow: the running step finishes, no further step starts.
	 */
	void stop();
}
