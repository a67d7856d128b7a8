/*
 * Carries the restart mode and clean values as integers. The class has no setters, so only
 * construction or XML binding sets them.
 */
package com.hg.osgi.fwk.rest.platform.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "restartparameters")
@XmlType(name = "restartparameters")
public class RestartParametersDTO {

	/**
	 * Annotated on the field, so XML binding can fill it without a setter through the empty
	 * constructor.
	 */
	@XmlElement(name = "mode")
	private int mode;
	@XmlElement(name = "clean")
	private int clean;
	
	/**
	 * Constructor to create the DTO.
	 * 
	 */
	public RestartParametersDTO(){
		
	}
	/**
	 * Constructor to send the DTO.
	 */
	public RestartParametersDTO(int mode, int clean){
		this.mode = mode;
		this.clean = clean;
	}
	
	public int getMode() {
		return mode;
	}
	
	public int getClean() {
        return clean;
    }
}
