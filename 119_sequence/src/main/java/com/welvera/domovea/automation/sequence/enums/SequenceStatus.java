package com.welvera.domovea.automation.sequence.enums;

/**
 * Status of a sequence, used by SequenceRegistry.getStatus.
 */
public enum SequenceStatus {

    /** Idle. */
    IDLE,
    /** Running. */
    RUNNING;
}
