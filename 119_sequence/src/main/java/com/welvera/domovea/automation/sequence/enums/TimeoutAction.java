package com.welvera.domovea.automation.sequence.enums;

/**
 * Action executed when timeout event is raised due to time limit reached during execution of corresponding action.
 */
public enum TimeoutAction {
   
    /** Timeout is raised, but sequence continues. */
    CONTINUE_SEQUENCE,
    
    /** Timeout is raised and sequence is stopped. */
    STOP_SEQUENCE,

    /**
     * Timeout is raised and action located into top branch of the yesNo corresponding of the current action is
     * executed.
     */
    EXECUTE_YES_BRANCH,

    /**
     * Timeout is raised and action located into bottom branch of the yesNo corresponding of the current action is
     * executed.
     */
    EXECUTE_NO_BRANCH
}
