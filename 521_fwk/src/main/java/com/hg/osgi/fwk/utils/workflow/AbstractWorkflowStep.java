package com.hg.osgi.fwk.utils.workflow;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step of a workflow: processes the output of the previous step, records its state, and names
 * the step that follows under each condition.
 */
public abstract class AbstractWorkflowStep {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final String name;

	/**
	 * One next step per condition; calling on again with the same condition replaces the earlier
	 * step.
	 */
	private final Map<WorkflowStepCondition, AbstractWorkflowStep> nextSteps = new HashMap<WorkflowStepCondition, AbstractWorkflowStep>();

	/**
	 * Null until the manager sets PROCESSING before process runs; after process, the manager reads
	 * it to detect ERROR.
	 */
	private WorkflowStepState state;

	/**
	 * @param name the step name (for logs)
	 */
	public AbstractWorkflowStep(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public WorkflowStepState getState() {
		return state;
	}

	public void setState(WorkflowStepState state) {
		this.state = state;
	}

	/**
	 * Names the step that follows this one under a condition.
	 *
	 * @param condition the condition
	 * @param step the next step
	 */
	public void on(WorkflowStepCondition condition, AbstractWorkflowStep step) {
		nextSteps.put(condition, step);
	}

	/**
	 * @param condition the condition
	 * @return the step that follows under this condition, or null
	 */
	public AbstractWorkflowStep getStep(WorkflowStepCondition condition) {
		// Null when no step is registered for the condition; returned from getNextStep, that ends
		// the workflow.
		return nextSteps.get(condition);
	}

	/**
	 * Does the work of the step.
	 *
	 * @param parameter the output of the previous step (null for the first step)
	 * @return the output handed to the next step
	 */
	public abstract Object process(Object parameter);

	/**
	 * @return the step to run next, according to this step's state, or null to end the workflow
	 */
	public abstract AbstractWorkflowStep getNextStep();

	@Override
	public String toString() {
		// Shows "null" as the state until the step first runs.
		return name + " [" + state + "]";
	}
}
