package com.welvera.domovea.automation.sequence.enums;

/**
 * Operations possible for a sequence.
 */
public enum SequenceOperation {

    /** Play action. */
    PLAY("play"),
    /** Stop action. */
    STOP("stop");

    /**
     * Lower-case name of the operation, kept separate from the enum constant name so callers can
     * use the string form directly.
     */
    private final String value;

    SequenceOperation(String valueOperation) {
        this.value = valueOperation;
    }

    /**
     * @return the value of operation.
     */
    public String getValue() {
        // Returns "play" or "stop", not the upper-case constant name given by name().
        return value;
    }
}
