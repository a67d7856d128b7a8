/*
 * Relearning step conditions, adding cases for no coupler and for restarting discovery.
 */
package com.welvera.txa100.rf.workflow;

import com.hg.osgi.fwk.utils.workflow.WorkflowStepCondition;

public enum RfRelearningConditions implements WorkflowStepCondition {
	ALWAYS, 
	ONSUCCESS,
	ONERROR,
	NOCOUPLER,
	STARTDISCOVERYAGAIN;
}
