/*
 * JAXB representation of one functional item, serialized as the item element: its object class
 * names, free-form attributes, properties, operations and metadata, plus optional links to a
 * factory item and to referenced items. It contains itself through factory and through references,
 * so one item document can form a tree whose size depends on how many levels the producer fills
 * in.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items;

import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemMetadataResource;
import com.zalnoren.mbs.services.rest.IdentifiableResource;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "item")
@XmlRootElement(name = "item")
public class ItemResource extends IdentifiableResource {

	private List<String> objectClass;

	/**
	 * The wildcard value type lets callers pass any map with string keys, while values read
	 * through the getter are only typed as Object.
	 */
	private Map<String, ?> attributes;

	private ItemPropertyCollectionResource properties;

	private ItemOperationCollectionResource operations;

	private ItemResource factory;

	/**
	 * Each entry is again an ItemResource with its own references field, which is how deeper
	 * reference levels nest.
	 */
	private ItemCollectionResource references;

	private ItemMetadataResource metadata;

	public ItemResource() {
	}

	@XmlElement(name = "objectClass", required = true)
	public List<String> getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(List<String> objectClass) {
		this.objectClass = objectClass;
	}

	@XmlElement(name = "attributes", required = false)
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, ?> attributes) {
		this.attributes = attributes;
	}

	@XmlElement(name = "properties", required = false)
	public ItemPropertyCollectionResource getProperties() {
		return properties;
	}

	public void setProperties(ItemPropertyCollectionResource properties) {
		this.properties = properties;
	}

	@XmlElement(name = "operations", required = false)
	public ItemOperationCollectionResource getOperations() {
		return operations;
	}

	public void setOperations(ItemOperationCollectionResource operations) {
		this.operations = operations;
	}

	@XmlElement(name = "factory", required = false)
	public ItemResource getFactory() {
		return factory;
	}

	public void setFactory(ItemResource factory) {
		this.factory = factory;
	}

	@XmlElement(name = "references", required = false)
	public ItemCollectionResource getReferences() {
		return references;
	}

	public void setReferences(ItemCollectionResource references) {
		this.references = references;
	}

	/**
	 * Unlike the other nested parts, metadata and objectClass are declared required.
	 */
	@XmlElement(name = "metadata", required = true)
	public ItemMetadataResource getMetadata() {
		return metadata;
	}

	public void setMetadata(ItemMetadataResource metadata) {
		this.metadata = metadata;
	}
	
}
