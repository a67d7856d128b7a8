/*
 * Discovery step conditions, including one for starting discovery again.
 */
package com.welvera.txa100.rf.workflow;

import com.hg.osgi.fwk.utils.workflow.WorkflowStepCondition;

public enum RfDiscoveryConditions implements WorkflowStepCondition {
	ALWAYS, 
	ONSUCCESS,
	ONERROR,
	STARTDISCOVERYAGAIN;
}
