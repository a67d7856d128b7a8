/*
 * JAXB holder for a ButtonTransition element, pairing its id attribute with one nested Transition.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Button transition.
 */
@XmlRootElement(name = "ButtonTransition")
public class ButtonTransitionV1 {

    /**
     * Constructor.
     */
    public ButtonTransitionV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    /**
     * Stays null if the element has no Transition child, so callers must check.
     */
    @XmlElement(name = "Transition")
    private TransitionV1 transition;

    /* Getters */
    public String getId() {
        return id;
    }

    public TransitionV1 getTransition() {
        return transition;
    }
}
