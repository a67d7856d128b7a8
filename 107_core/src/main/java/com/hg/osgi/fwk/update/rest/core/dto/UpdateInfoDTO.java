/*
 * Reports the state of the latest update: the last-update time as a string, a download percentage
 * and a status code as an int. Values are fixed by the three-argument constructor, as there are no
 * setters. Gson names come from the fields and JAXB names from the getters, so the percentage is
 * downloadPercent in Gson output but downloadpercent in XML-bound output.
 */
package com.hg.osgi.fwk.update.rest.core.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is a REST Data Transfer Object (DTO) aimed to represent the 
 * history of the system update.
 */
@XmlRootElement(name = "updateinfo")
@XmlType(name = "updateinfo")
public class UpdateInfoDTO implements Serializable
{
	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 1152985331327287304L;
	
	@SerializedName("lastupdate")
	private String lastUpdate;
	@SerializedName("downloadPercent")
	private int downloadPercent;
	private int status;

	/**
	 * Leaves lastUpdate null and both ints at 0.
	 */
	public UpdateInfoDTO()
	{
		
	}
	
	public UpdateInfoDTO(String lastUpdate, int downloadPercent, int status)
	{
		this();
		this.lastUpdate = lastUpdate;
		this.downloadPercent = downloadPercent;
		this.status = status;		
	}
	
	@XmlElement(name = "status", required = true)
	public int getStatus()
	{
		return status;
	}

	@XmlElement(name = "lastupdate", required = true)
	public String getLastUpdate()
	{
		return lastUpdate;
	}
	
	@XmlElement(name = "downloadpercent", required = true)
	public int getDownloadPercent()
	{
		return downloadPercent;
	}
	
	
	@Override
	public final int hashCode()
	{
		return Objects.hash(lastUpdate, downloadPercent, status);
	}

	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj) 
		{
			return true;			
		}
		
		if( ! (obj instanceof UpdateInfoDTO) )
		{
			return false;
		}
		
		final UpdateInfoDTO other = (UpdateInfoDTO) obj;		
		// Objects.equals boxes the two ints before comparing; all three fields are compared,
		// matching the fields hashed by hashCode.
		return Objects.equals(status, other.status)  &&
				Objects.equals(lastUpdate, other.lastUpdate) &&
				Objects.equals(downloadPercent, other.downloadPercent);
	}
}
