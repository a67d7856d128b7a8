/*
 * Describes one item property, on top of the inherited field metadata. It adds an eventable flag,
 * a deprecated async status property name and free-form string attributes, and each setter stores
 * the given value as-is.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.FieldMetadataResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "itemPropertyMetadata")
@XmlType(name = "itemPropertyMetadata")
public class ItemPropertyMetadataResource extends FieldMetadataResource {
    
	/**
	 * Boolean wrapper, so it is null until set, even though its element is declared required.
	 */
	private Boolean eventable;

    // Deprecated
    private String asyncStatusPropertyName;
    
    /**
     * Optional string key/value pairs, held as the caller's map reference.
     */
    private Map<String, String> attributes;
    
    public ItemPropertyMetadataResource() {
    }
    
    @XmlElement(name = "eventable", required = true)
    public Boolean isEventable() {
        return this.eventable;
    }
    
    public void setEventable(Boolean eventable) {
        this.eventable = eventable;
    }

    /**
     * Deprecated on both accessors but still an optional bound element, so a set value is still
     * marshalled.
     */
    @Deprecated
    @XmlElement(name = "asyncStatusPropertyName", required = false)
    public String getAsyncStatusPropertyName() {
        return this.asyncStatusPropertyName;
    }
    
    @Deprecated
    public void setAsyncStatusPropertyName(String asyncStatusPropertyName) {
        this.asyncStatusPropertyName = asyncStatusPropertyName;
    }
    
    @XmlElement(name = "attributes", required = false)
    public Map<String, String> getAttributes() {
        return this.attributes;
    }
    
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
