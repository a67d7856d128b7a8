package com.hg.osgi.fwk.rest.platform.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether the device asked about is this one, still alive.
 */
@XmlRootElement(name = "isalive")
@XmlType(name = "isalive")
public class IsAliveDTO {

    private boolean alive;

    /**
     * JAXB needs this constructor; alive then starts as false.
     */
    public IsAliveDTO() {

    }

    /**
     * @param alive true when the device is alive
     */
    public IsAliveDTO(final boolean alive) {
        this.alive = alive;
    }

    /**
     * The root element and its single child are both named "isalive".
     */
    @XmlElement(name = "isalive", required = true)
    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }
}
