package com.welvera.domovea.automation.sequence.enums;

/** Edge operator possible in a condition. */
public enum EdgeOperator {

	/** Falling edge. (Comparison to false). */
    FALLING,
    /** Rising edge. (Comparison to true). */
    RISING;
}
