/*
 * Product step that reports its progress as relearning information.
 */
package com.welvera.txa100.rf.workflow;

import com.welvera.easy.installation.model.RelearningProgressInfo;

public interface RelearningStep extends ProductWorkflowStep {
    
    RelearningProgressInfo getProgressInfo();

}
