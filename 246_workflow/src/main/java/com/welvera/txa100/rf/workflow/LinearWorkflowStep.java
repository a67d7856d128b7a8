package com.welvera.txa100.rf.workflow;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.services.workflow.WorkflowState;

/**
 * A step started, stopped and polled by a linear workflow.
 */
public interface LinearWorkflowStep {

    /**
     * Start the current workflow step
     * @return the current state of the workflow
     * @throws Exception 
     */
    WorkflowState start() throws Exception;

    /**
     * Stop the current workflow step
     * @return the current state of the workflow
     */
    WorkflowState stop();
    
    /**
     * Retrieve the current step state
     * @return the actual step state
     */
    WorkflowState getState();

    /**
     * Set the current state of the step
     * @param newState The given state
     */
    void setState(DiscoveryState newState);
    
    /**
     * Check if the service is finished
     * @return true if the current state is not "RUNNING", false otherwise
     */
    boolean isFinished();

}
