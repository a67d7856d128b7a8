package com.hg.osgi.fwk.update.rest.core.dto;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is a REST Data Transfer Object to get / set update configuration through REST API.
 */
@XmlRootElement(name = "updateconfiguration")
@XmlType(name = "updateconfiguration")
public class UpdateConfigurationDTO implements Serializable
{
	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = -209668300461645403L;
	/**
	 * Raw int sent to and from the client. Its meaning is fixed by the update mode constants, and
	 * this class does no range check.
	 */
	private int mode;

	public UpdateConfigurationDTO()
	{
		// Default constructor
	}

	/**
	 * Sets the mode only. Used when building the response from the current admin mode.
	 */
	public UpdateConfigurationDTO(int mode)
	{
		this();
		this.mode = mode;
	}

	/**
	 * Gets the mode that represents update configuration.
	 * 
	 * @return the update mode defined by constant int value. Keep in mind
	 *         that the caller must has the knowledge of what constant int
	 *         values are used.
	 */
	@XmlElement(name = "mode", required = true)
	public int getMode()
	{
		return mode;
	}

	/**
	 * Sets the current update configuration mode.
	 * 
	 * @param updateMode
	 *            update mode requested to be set. This value must be defined
	 *            by constant int values.
	 */
	public void setMode(int updateMode)
	{
		this.mode = updateMode;
	}
	
	@Override
	public final int hashCode()
	{
		// Equality and hash both depend only on mode, so two DTOs carrying the same mode are
		// interchangeable.
		return Objects.hash(mode);
	}

	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj) 
		{
			return true;			
		}
		
		// Because equals is final and uses instanceof, a subclass instance can still compare equal
		// to a base instance with the same mode.
		if( ! (obj instanceof UpdateConfigurationDTO) )
		{
			return false;
		}
		
		final UpdateConfigurationDTO other = (UpdateConfigurationDTO) obj;		
		return Objects.equals(mode, other.mode);
	}
}
