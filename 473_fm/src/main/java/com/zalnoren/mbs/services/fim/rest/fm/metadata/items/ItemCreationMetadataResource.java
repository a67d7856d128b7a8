/*
 * Describes how an item can be created. It adds two things to the inherited creation metadata: the
 * class name of the object to create and an item resource acting as its factory. Both are bound as
 * required XML elements.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.fim.rest.fm.items.ItemResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicCreationMetadataResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "itemCreationMetadata")
@XmlRootElement(name = "itemCreationMetadata")
public class ItemCreationMetadataResource extends BasicCreationMetadataResource {
	
	private String objectClass;
	
	private ItemResource factory;

	/**
	 * required=true marks the element as required in the XML binding, but the setter still accepts
	 * null.
	 */
	@XmlElement(name = "objectClass", required = true)
	public String getObjectClass() {
		return this.objectClass;
	}
	
	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}
    
	@XmlElement(name = "factory", required = true)
    public ItemResource getFactory() {
        return this.factory;
    }
    
    public void setFactory(ItemResource factory) {
        this.factory = factory;
    }
}
