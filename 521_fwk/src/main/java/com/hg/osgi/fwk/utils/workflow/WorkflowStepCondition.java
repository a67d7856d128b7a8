package com.hg.osgi.fwk.utils.workflow;

/**
 * A condition under which a workflow goes on from one step to the next (for example on success
 * or on error); workflows name their conditions in enumerations implementing this interface.
 */
public interface WorkflowStepCondition {
}
