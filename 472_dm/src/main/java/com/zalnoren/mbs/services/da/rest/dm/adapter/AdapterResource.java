/*
 * Describes one adapter for XML binding, with required name and version elements and optional
 * gateway ID, operations and remove arguments. Element names come from AdapterResourceFields,
 * except gatewayId, which is a literal.
 */
package com.zalnoren.mbs.services.da.rest.dm.adapter;

import com.zalnoren.mbs.services.da.AdapterOperation;
import com.zalnoren.mbs.services.da.RemoveArgument;
import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of an adapter.
 */
@XmlType(name = "adapter")
@XmlRootElement(name = "adapter")
public class AdapterResource extends BasicResource {
	/**
	 * Optional, and named by a string literal rather than an AdapterResourceFields constant, so
	 * changes to that interface do not rename it.
	 */
	private String gatewayId;
	private String name;
	private String version;
	/**
	 * Both sets are held by reference as passed to their setters, so later changes to a passed set
	 * show up in this resource.
	 */
	private Set<AdapterOperation> operations;
	private Set<RemoveArgument> removeArguments;
	
	@XmlElement(name = "gatewayId", required = false)
	public String getGatewayId() {
		return gatewayId;
	}
	
	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}
	
	@XmlElement(name = AdapterResourceFields.NAME, required = true)
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@XmlElement(name = AdapterResourceFields.VERSION, required = true)
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	@XmlElement(name = AdapterResourceFields.OPERATIONS, required = false)
	public Set<AdapterOperation> getOperations() {
		return operations;
	}
	
	public void setOperations(Set<AdapterOperation> operations) {
		this.operations = operations;
	}
	
	@XmlElement(name = AdapterResourceFields.REMOVE_ARGUMENTS, required = false)
	public Set<RemoveArgument> getRemoveArguments() {
		return removeArguments;
	}
	
	public void setRemoveArguments(Set<RemoveArgument> removeArguments) {
		this.removeArguments = removeArguments;
	}
}
