/*
 * Read-only JAXB holder for a cyclictrigger element. The unmarshaller fills the id, timespan and
 * activated fields straight from child elements, and the getters only expose them, since no
 * setters exist.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cyclic trigger.
 */
@XmlRootElement(name = "cyclictrigger")
public class CyclicTriggerV1 {

    /**
     * Constructor.
     */
    public CyclicTriggerV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlElement(name = "id")
    private String id;

    /**
     * A primitive long, so a missing timespan element leaves 0 rather than null.
     */
    @XmlElement(name = "timespan")
    private long timespan;

    /**
     * A missing activated element leaves false.
     */
    @XmlElement(name = "activated")
    private boolean activated;

    /* Getters */
    public String getId() {
        return id;
    }

    public long getTimespan() {
        return timespan;
    }

    public boolean getActivated() {
        return activated;
    }
}
