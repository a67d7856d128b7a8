/*
 * Carries the description of an available update as four strings (date, version, size, URL), set
 * once through the four-argument constructor since there are no setters. Gson reads the fields,
 * renamed by @SerializedName, while JAXB reads the getters' @XmlElement names; both yield
 * updatedate, version, size and versionurl. Equality and hashing ignore the URL.
 */
package com.hg.osgi.fwk.update.rest.core.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is a REST DTO (Data Transfer Object) to get latest version.
 * update description.
 */
@XmlRootElement(name = "update")
@XmlType(name = "update")
public class UpdateDTO implements Serializable
{
	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 5838135819709571361L;

	@SerializedName("updatedate")
	private String updateDate;
	
	private String version;
	
	private String size;
	
	@SerializedName("versionurl")
	private String versionUrl;
	
	public UpdateDTO()
	{
		// Default Constructor
	}

	/**
	 * The fourth argument, whatever its name, is stored in versionUrl; the no-argument constructor
	 * leaves all four fields null.
	 */
	public UpdateDTO(String date, String version, String size, String releaseNotes)
	{
		this();
		this.updateDate = date;
		this.version = version;
		this.size = size;
		this.versionUrl = releaseNotes;
	}

	
	@XmlElement(name = "updatedate", required = true)
	public String getUpdateDate()
	{
		return updateDate;
	}

	@XmlElement(name = "version", required = true)
	public String getVersion()
	{
		return version;
	}
	
	@XmlElement(name = "size", required = true)
	public String getSize()
	{
		return size;
	}

	
	@XmlElement(name = "versionurl", required = true)
	public String getVersionUrl()
	{
		return versionUrl;
	}

	@Override
	public final int hashCode()
	{
		// Hashes the same three fields that equals compares, so equal objects hash alike; two DTOs
		// differing only in versionUrl are equal.
		return Objects.hash(updateDate, version, size);
	}

	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj) 
		{
			return true;			
		}
		
		if( ! (obj instanceof UpdateDTO) )
		{
			return false;
		}
		
		final UpdateDTO other = (UpdateDTO) obj;		
		return Objects.equals(updateDate, other.updateDate) && Objects.equals(version, other.version) && Objects.equals(size, other.size);
	}
}
