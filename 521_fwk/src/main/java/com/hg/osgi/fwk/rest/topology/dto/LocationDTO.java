package com.hg.osgi.fwk.rest.topology.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A location of the topology tree as REST clients see it; ids are given as text.
 */
@XmlRootElement(name = "location")
@XmlType(name = "location")
public class LocationDTO {

	private String id;

	private String name;

	private String description;

	private String parentId;

	/**
	 * JAXB needs this no-argument constructor to build the object when reading XML.
	 */
	public LocationDTO() {

	}

	/**
	 * @param id the id of the location
	 * @param name its name
	 * @param description its description
	 * @param parentId the id of its parent location
	 */
	public LocationDTO(final String id, final String name, final String description, final String parentId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.parentId = parentId;
	}

	@XmlElement(name = "id", required = false)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The name is the only required element; every other one may be absent.
	 */
	@XmlElement(name = "name", required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "description", required = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Serialized as parentid, all in lower case.
	 */
	@XmlElement(name = "parentid", required = false)
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
