package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Condition element.
 */
@XmlRootElement(name = "Cond")
public class ConditionElementV1 {

    /* Fields */
    @XmlElement(name = "BooleanOperation")
    private BooleanOperationV1 booleanOperation;

    /* Getters */

    /**
     * Get the boolean operation.
     *
     * @return the boolean operation
     */
    public BooleanOperationV1 getBooleanOperation() {
        // Null when the condition holds no "BooleanOperation" element.
        return booleanOperation;
    }
}
