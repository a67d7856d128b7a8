package com.zalnoren.mbs.services.rest;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * A resource that has an identity of its own: its id, name, tags and the gateway that holds it.
 *
 * @see IdentifiableResourceFields
 */
public class IdentifiableResource extends BasicResource {

	private String id;
	private String name;
	/**
	 * A set, so each tag is held at most once.
	 */
	private Set<String> tags;
	private String gatewayId;

	/**
	 * All four elements are optional, and any left null is not written.
	 */
	@XmlElement(name = IdentifiableResourceFields.ID, required = false)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = IdentifiableResourceFields.NAME, required = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = IdentifiableResourceFields.TAGS, required = false)
	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	@XmlElement(name = IdentifiableResourceFields.GATEWAY_ID, required = false)
	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}
}
