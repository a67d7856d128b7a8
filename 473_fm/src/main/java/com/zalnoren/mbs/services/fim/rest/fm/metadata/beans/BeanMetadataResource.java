/*
 * Describes one bean type for JAXB through optional get/set pairs: class name, version, a map of
 * field metadata and one nested BeanCreationMetadataResource. It extends BasicResource directly,
 * not BasicMetadataResource, so it has no name or description elements of its own.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.beans;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.FieldMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.MetadataResourceFields;
import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata of one bean type: its class name, version, fields and, when the bean can be created,
 * its creation metadata (embedded or as a link).
 */
@XmlType(name = "beanMetadata")
@XmlRootElement(name = "beanMetadata")
public class BeanMetadataResource extends BasicResource {

	private String className;
	private String version;
	/**
	 * Keyed by a String, with one FieldMetadataResource per entry. The setter keeps the map it is
	 * given, so later changes to that map show up when the resource is marshalled.
	 */
	private Map<String, FieldMetadataResource> fields;
	/**
	 * A single object here, where ItemMetadataResource uses a collection; null leaves the element
	 * out.
	 */
	private BeanCreationMetadataResource creationMetadata;

	@XmlElement(name = MetadataResourceFields.CLASS_NAME, required = false)
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@XmlElement(name = MetadataResourceFields.VERSION, required = false)
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = MetadataResourceFields.FIELDS, required = false)
	public Map<String, FieldMetadataResource> getFields() {
		return fields;
	}

	public void setFields(Map<String, FieldMetadataResource> fields) {
		this.fields = fields;
	}

	@XmlElement(name = MetadataResourceFields.CREATION_METADATA, required = false)
	public BeanCreationMetadataResource getCreationMetadata() {
		return creationMetadata;
	}

	public void setCreationMetadata(BeanCreationMetadataResource creationMetadata) {
		this.creationMetadata = creationMetadata;
	}
}
