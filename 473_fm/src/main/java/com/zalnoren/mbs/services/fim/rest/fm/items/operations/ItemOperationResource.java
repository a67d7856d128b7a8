/*
 * Carries one item operation for JAXB as plain get/set pairs. The @XmlElement on each getter names
 * its element, all five elements are optional, and the setters store the references they are
 * given. Which elements are filled is up to the caller, and nothing here ties one to another.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.operations;

import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemOperationMetadataResource;
import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One operation of an item: its name, metadata and AsyncStatus property; in an invocation also the
 * arguments it is called with and the result it returned.
 */
@XmlType(name = "itemOperation")
@XmlRootElement(name = "itemOperation")
public class ItemOperationResource extends BasicResource {

	private String name;
	/**
	 * The arguments are untyped Objects, so one list can mix value types. The setter keeps the
	 * list reference it is given.
	 */
	private List<Object> arguments;
	/**
	 * The result is also an Object. A null result is left out of the marshalled output, because
	 * the element is not nillable.
	 */
	private Object result;
	private ItemOperationMetadataResource metadata;
	/**
	 * Typed as ItemPropertyResource, so the AsyncStatus element has the same shape as any item
	 * property: name, value, metadata and its own AsyncStatus link.
	 */
	private ItemPropertyResource asyncStatusProperty;

	@XmlElement(name = ItemOperationResourceFields.NAME, required = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = ItemOperationResourceFields.ARGUMENTS, required = false)
	public List<Object> getArguments() {
		return arguments;
	}

	public void setArguments(List<Object> arguments) {
		this.arguments = arguments;
	}

	@XmlElement(name = ItemOperationResourceFields.RESULT, required = false)
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@XmlElement(name = ItemOperationResourceFields.METADATA, required = false)
	public ItemOperationMetadataResource getMetadata() {
		return metadata;
	}

	public void setMetadata(ItemOperationMetadataResource metadata) {
		this.metadata = metadata;
	}

	@XmlElement(name = ItemOperationResourceFields.ASYNC_STATUS_PROPERTY, required = false)
	public ItemPropertyResource getAsyncStatusProperty() {
		return asyncStatusProperty;
	}

	public void setAsyncStatusProperty(ItemPropertyResource asyncStatusProperty) {
		this.asyncStatusProperty = asyncStatusProperty;
	}
}
