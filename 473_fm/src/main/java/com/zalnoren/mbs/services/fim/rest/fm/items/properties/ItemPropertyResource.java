/*
 * Carries one item property for JAXB as get/set pairs. Each element is optional and named by
 * ItemPropertyResourceFields, and the setters store the references they are given.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.properties;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemPropertyMetadataResource;
import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One property of an item: its name, value, metadata and the AsyncStatus property that reports
 * its asynchronous writes.
 */
@XmlType(name = "itemProperty")
@XmlRootElement(name = "itemProperty")
public class ItemPropertyResource extends BasicResource {

	private String name;
	/**
	 * The value is an untyped Object, so this one class serves properties of any value type.
	 */
	private Object value;
	private ItemPropertyMetadataResource metadata;
	/**
	 * This field has the class's own type, so a property nests its AsyncStatus property as another
	 * ItemPropertyResource. The nesting goes only as deep as callers set it, and a null link ends
	 * it.
	 */
	private ItemPropertyResource asyncStatusProperty;

	@XmlElement(name = ItemPropertyResourceFields.NAME, required = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = ItemPropertyResourceFields.VALUE, required = false)
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@XmlElement(name = ItemPropertyResourceFields.METADATA, required = false)
	public ItemPropertyMetadataResource getMetadata() {
		return metadata;
	}

	public void setMetadata(ItemPropertyMetadataResource metadata) {
		this.metadata = metadata;
	}

	@XmlElement(name = ItemPropertyResourceFields.ASYNC_STATUS_PROPERTY, required = false)
	public ItemPropertyResource getAsyncStatusProperty() {
		return asyncStatusProperty;
	}

	public void setAsyncStatusProperty(ItemPropertyResource asyncStatusProperty) {
		this.asyncStatusProperty = asyncStatusProperty;
	}
}
