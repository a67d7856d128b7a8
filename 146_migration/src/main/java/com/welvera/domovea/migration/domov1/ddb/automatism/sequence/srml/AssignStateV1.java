package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Assign state.
 */
@XmlRootElement(name = "Assign")
public class AssignStateV1 {

    /**
     * Constructor.
     */
    public AssignStateV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "MathematicalOperation")
    private Object mathematicalOperation;

    /**
     * Indicates whether the assign state has a mathematical operation.
     *
     * @return true, if successful
     */
    public boolean hasMathematicalState() {
        // Only whether the element is present matters here; its content is bound as an untyped
        // Object and never read.
        return mathematicalOperation != null;
    }
}
