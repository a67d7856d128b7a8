/*
 * Carries one integer front-switch state for XML binding. The empty constructor serves the binding
 * framework, and the other sets the state directly.
 */
package com.hg.osgi.fwk.rest.inputsoutputs.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "frontswitch")
@XmlType(name = "frontswitch")
public class FrontSwitchDTO {

    private int state;

    /**
     * Default Constructor.
     *
     */
    public FrontSwitchDTO(){

    }

    /**
     * Constructor.
     *
     * @param state : the state of the front switch
     */
    public FrontSwitchDTO(final int state){
        this.state = state;
    }

    /**
     * The element is optional, so a missing state leaves the field at 0.
     */
    @XmlElement(name = "state", required = false)
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
