/*
 * JAXB holder for a sequencercyclictrigger element that links a sequence, by integer id, to a
 * cyclic trigger, by string id.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sequence relationship to cyclic trigger.
 */
@XmlRootElement(name = "sequencercyclictrigger")
public class SequenceRelationCyclicTriggerV1 {

    /**
     * Constructor.
     */
    public SequenceRelationCyclicTriggerV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "sequenceid")
    private int houseStatusId;

    @XmlElement(name = "cyclictriggerid")
    private String cyclicTriggerId;

    /* Getters */
    public int getSequenceId() {
        // Returns the sequenceid element's value, which is stored in a field named differently
        // from that element. A missing element yields 0.
        return houseStatusId;
    }

    public String getCyclicTriggerId() {
        return cyclicTriggerId;
    }
}
