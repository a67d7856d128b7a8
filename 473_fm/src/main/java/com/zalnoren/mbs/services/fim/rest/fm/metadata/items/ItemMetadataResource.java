/*
 * Describes one item type for JAXB. The name and description come from BasicMetadataResource, and
 * this class adds object class, version, attributes and four nested collection resources, all as
 * optional get/set pairs that store what they are given. Operations and eventable operations share
 * one collection type and differ only in the element name their getters write.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.MetadataResourceFields;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata of one item type (its main object class): version, attributes, and its properties,
 * operations, eventable operations and creation metadata, each either embedded or given as a link.
 */
@XmlType(name = "itemMetadata")
@XmlRootElement(name = "itemMetadata")
public class ItemMetadataResource extends BasicMetadataResource {

	/**
	 * Held as a String; nothing here checks it against a loaded class.
	 */
	private String objectClass;
	private String version;
	/**
	 * Attribute values are Strings only, unlike the Object-valued attributes of GroupResource.
	 */
	private Map<String, String> attributes;
	private ItemPropertyMetadataCollectionResource properties;
	private ItemOperationMetadataCollectionResource operations;
	/**
	 * This has the same type as operations, so the EVENTABLE_OPERATIONS element name is all that
	 * tells the two apart in the output. Swapping the setter calls would swap the lists without
	 * any error.
	 */
	private ItemOperationMetadataCollectionResource eventableOperations;
	/**
	 * Creation metadata is a collection here, while a bean type holds a single
	 * BeanCreationMetadataResource.
	 */
	private ItemCreationMetadataCollectionResource creationMetadata;

	@XmlElement(name = MetadataResourceFields.OBJECT_CLASS, required = false)
	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	/**
	 * Shares the VERSION element name with BeanMetadataResource.
	 */
	@XmlElement(name = MetadataResourceFields.VERSION, required = false)
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = MetadataResourceFields.ATTRIBUTES, required = false)
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@XmlElement(name = MetadataResourceFields.PROPERTIES, required = false)
	public ItemPropertyMetadataCollectionResource getProperties() {
		return properties;
	}

	public void setProperties(ItemPropertyMetadataCollectionResource properties) {
		this.properties = properties;
	}

	@XmlElement(name = MetadataResourceFields.OPERATIONS, required = false)
	public ItemOperationMetadataCollectionResource getOperations() {
		return operations;
	}

	public void setOperations(ItemOperationMetadataCollectionResource operations) {
		this.operations = operations;
	}

	@XmlElement(name = MetadataResourceFields.EVENTABLE_OPERATIONS, required = false)
	public ItemOperationMetadataCollectionResource getEventableOperations() {
		return eventableOperations;
	}

	public void setEventableOperations(ItemOperationMetadataCollectionResource eventableOperations) {
		this.eventableOperations = eventableOperations;
	}

	@XmlElement(name = MetadataResourceFields.CREATION_METADATA, required = false)
	public ItemCreationMetadataCollectionResource getCreationMetadata() {
		return creationMetadata;
	}

	public void setCreationMetadata(ItemCreationMetadataCollectionResource creationMetadata) {
		this.creationMetadata = creationMetadata;
	}
}
