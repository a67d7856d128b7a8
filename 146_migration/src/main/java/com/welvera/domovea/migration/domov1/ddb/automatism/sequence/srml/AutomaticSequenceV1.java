package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Automatic sequence.
 */
@XmlRootElement(name = "AutomaticSequence")
public class AutomaticSequenceV1 {

    /**
     * Constructor.
     */
    public AutomaticSequenceV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "If")
    private IfStateV1 element;

    /* Getters */

    /**
     * Get the condition element.
     *
     * @return the condition element
     */
    public ConditionElementV1 getCondition() {
        // Null when the sequence has no "If" element, so callers must expect a missing condition.
        return (element != null ? element.getCondition() : null);
    }
}
