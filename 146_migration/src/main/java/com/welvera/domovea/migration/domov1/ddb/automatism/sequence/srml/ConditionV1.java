/*
 * JAXB holder for a Cond element that wraps a single ComparisonOperation. EventPendingV1 navigates
 * through it to reach the left operand's events.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Condition.
 */
@XmlRootElement(name = "Cond")
public class ConditionV1 {

    /**
     * Constructor.
     */
    public ConditionV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "ComparisonOperation")
    private ComparisonOperationV1 operation;

    /* Getters */
    public ComparisonOperationV1 getOperation() {
        // Null when Cond has no ComparisonOperation child.
        return operation;
    }
}
