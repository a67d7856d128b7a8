/*
 * Adds two optional string elements, class name and factory, to the creation metadata inherited
 * from BasicCreationMetadataResource, as plain get/set pairs that JAXB reads and fills.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.beans;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicCreationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.MetadataResourceFields;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creation metadata of one bean type: the bean's class name and the UID of the factory item that
 * creates it.
 */
@XmlType(name = "beanCreationMetadata")
@XmlRootElement(name = "beanCreationMetadata")
public class BeanCreationMetadataResource extends BasicCreationMetadataResource {

	private String className;
	/**
	 * Held as a plain String; nothing here checks that it names an existing factory item.
	 */
	private String factory;

	/**
	 * Uses the same CLASS_NAME element as BeanMetadataResource, so both resources name the bean
	 * class the same way.
	 */
	@XmlElement(name = MetadataResourceFields.CLASS_NAME, required = false)
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@XmlElement(name = MetadataResourceFields.FACTORY, required = false)
	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}
}
