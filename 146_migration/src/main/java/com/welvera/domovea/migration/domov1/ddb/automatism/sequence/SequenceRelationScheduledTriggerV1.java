/*
 * JAXB holder for a sequencerscheduledtrigger element. It adds a sequenceid child to whatever
 * AbstractElementRelationScheduledTriggerV1 binds, so one unmarshalled object carries both.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence;

import com.welvera.domovea.migration.domov1.ddb.automatism.AbstractElementRelationScheduledTriggerV1;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sequence relationship to scheduled trigger.
 */
@XmlRootElement(name = "sequencerscheduledtrigger")
public class SequenceRelationScheduledTriggerV1 extends AbstractElementRelationScheduledTriggerV1 {

    /**
     * Constructor.
     */
    public SequenceRelationScheduledTriggerV1() {
        // Runs the superclass constructor so its state is set up before JAXB injects fields.
        super();
    }

    /* Fields */
    @XmlElement(name = "sequenceid")
    private int sequenceId;

    /* Getters */
    public int getSequenceId() {
        // Returns 0 when the sequenceid element is absent.
        return sequenceId;
    }

}
