package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Else element.
 */
@XmlRootElement(name = "Else")
public class ElseElementV1 {

    /**
     * Constructor.
     */
    public ElseElementV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "Transition")
    private TransitionV1 transition;

    /* Getters */
    public TransitionV1 getTransition() {
        // Null when the else branch has no "Transition" element.
        return transition;
    }
}
