/*
 * Carries one integer network-switch state for XML binding. The empty constructor serves the
 * binding framework, and the other sets the state.
 */
package com.hg.osgi.fwk.rest.inputsoutputs.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "networkswitch")
@XmlType(name = "networkswitch")
public class NetworkSwitchDTO {

	private int state;

	/**
	 * Default Constructor.
	 *
	 */
	public NetworkSwitchDTO(){

	}

	/**
	 * Constructor.
	 *
	 * @param state : the state of the network switch
	 */
	public NetworkSwitchDTO(final int state){
		this.state = state;
	}

	/**
	 * This element is optional, so if it is absent the state stays 0.
	 */
	@XmlElement(name = "state", required = false)
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
