package com.hg.osgi.fwk.rest.platform.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The watchdog state, as the integer value of the watchdog state.
 */
@XmlRootElement(name = "watchdog")
@XmlType(name = "watchdog")
public class WatchdogDTO {

    private int state;

    /**
     * JAXB needs this constructor; state then starts at 0.
     */
    public WatchdogDTO() {

    }

    /**
     * @param state the integer value of the watchdog state
     */
    public WatchdogDTO(final int state) {
        this.state = state;
    }

    /**
     * Annotated on the getter, so JAXB maps the property through its accessors.
     */
    @XmlElement(name = "state", required = true)
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
