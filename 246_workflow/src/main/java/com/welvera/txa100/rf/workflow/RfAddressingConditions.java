/*
 * Named outcomes for addressing steps, using the workflow framework's step condition type.
 */
package com.welvera.txa100.rf.workflow;

import com.hg.osgi.fwk.utils.workflow.WorkflowStepCondition;

public enum RfAddressingConditions implements WorkflowStepCondition {
    ALWAYS,
    ONSUCCESS,
    ONERROR,
    ON_SUCCESS_NO_IA,
    ADDRESS_UNAVAILABLE;
}
