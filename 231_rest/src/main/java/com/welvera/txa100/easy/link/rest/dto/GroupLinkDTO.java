/*
 * Carries one group link across the REST layer, with channel ids held as strings and the creation
 * date as preformatted text. The Gson @SerializedName and JAXB @XmlElement annotations give each
 * field the same lowercase wire name, so JSON and XML agree. The channel list accessors copy on
 * the way in and out, so a caller editing a returned list never changes the DTO.
 * getMappableEntityClass reports GroupLink as the linked entity class that HasLinkedMappableEntity
 * asks for.
 */
package com.welvera.txa100.easy.link.rest.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.link.model.GroupLink;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * GroupLink MAPPING DTO object used for link REST service
 * 
 * 
 */
public final class GroupLinkDTO implements Serializable, HasLinkedMappableEntity {

	private static final long serialVersionUID = 9162600040183564383L;
	private String id;
	@SerializedName("creationdate")
	@XmlElement(name = "creationdate")
	private String creationDate;
	@SerializedName("inputids")
	@XmlElement(name = "inputids")
	private List<String> inputChannels;
	@SerializedName("outputids")
	@XmlElement(name = "outputids")
	private List<String> outputChannels;
	@SerializedName("state")
	@XmlElement(name = "state")
	private Integer linkState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public List<String> getInputChannels() {
		// The ArrayList copy constructor throws NullPointerException on a null list, so both
		// channel lists must be set before these getters are read.
		return new ArrayList<String>(inputChannels);
	}

	public void setInputChannels(List<String> inputChannels) {
		this.inputChannels = new ArrayList<String>(inputChannels);
	}

	public List<String> getOutputChannels() {
		return new ArrayList<String>(outputChannels);
	}

	public void setOutputChannels(List<String> outputChannels) {
		this.outputChannels = new ArrayList<String>(outputChannels);
	}

	public Integer getLinkState() {
		return linkState;
	}

	public void setLinkState(Integer linkState) {
		this.linkState = linkState;
	}

	@Override
	public Class<?> getMappableEntityClass() {
		return GroupLink.class;
	}

}
