/*
 * JAXB-mapped holder for one integer power source value; the no-argument constructor and setSource
 * let JAXB build and fill it when reading XML.
 */
package com.hg.osgi.fwk.rest.power.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="powersource")
@XmlType(name="powersource")
public class PowerSourceDTO 
{
	/**
	 * Stays 0 unless a constructor argument or setSource sets it.
	 */
	private int source = 0;
	
	public PowerSourceDTO() 
	{
	
	}

	public PowerSourceDTO(int source) 
	{
		this.source = source;
	}

	@XmlElement(name="source", required = true) public int getSource() 
	{
		return source;
	}

	public void setSource(int state) 
	{
		this.source = state;
	}	
	
}
