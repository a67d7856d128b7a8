/*
 * Describes one operation an item offers, on top of the inherited basic metadata. It holds the
 * operation's parameter types in list order, its return type, free-form string attributes, and an
 * event name with typed event properties. Every field is an optional XML element, and each setter
 * stores the given reference without copying.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.TypeMetadataResource;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "itemOperationMetadata")
@XmlType(name = "itemOperationMetadata")
public class ItemOperationMetadataResource extends BasicMetadataResource {
    
	/**
	 * Held as a List rather than a Collection, so the entries keep their order when marshalled.
	 */
	private List<TypeMetadataResource> parametersTypes;
    /**
     * Null when not set; because the element is not required, it can be left out.
     */
    private TypeMetadataResource returnType;
    // Deprecated
    private String asyncStatusPropertyName;
    /**
     * Free-form string key/value pairs, kept as the passed map reference.
     */
    private Map<String, String> attributes;
    /**
     * Optional event name, stored separately from the event properties below.
     */
    private String eventName;
    /**
     * Maps each event property name to its type metadata.
     */
    private Map<String, TypeMetadataResource> eventProperties;
    
    /**
     * No-arg constructor, which JAXB uses to create the object when unmarshalling.
     */
    public ItemOperationMetadataResource() {
    }
    
    @XmlElement(name = "parametersTypes", required = false)
    public List<TypeMetadataResource> getParametersTypes() {
        return this.parametersTypes;
    }
    
    public void setParametersTypes(List<TypeMetadataResource> parametersTypes) {
        this.parametersTypes = parametersTypes;
    }
    
    @XmlElement(name = "returnType", required = false)
    public TypeMetadataResource getReturnType() {
        return this.returnType;
    }
    
    public void setReturnType(TypeMetadataResource returnType) {
        this.returnType = returnType;
    }
    
    /**
     * Marked deprecated on both getter and setter, yet still bound as an optional element, so a
     * set value is still marshalled.
     */
    @Deprecated
    @XmlElement(name = "asyncStatusPropertyName", required = false)
    public String getAsyncStatusPropertyName() {
        return this.asyncStatusPropertyName;
    }

    @Deprecated
    public void setAsyncStatusPropertyName(String asynchronousStatusPropertyName) {
        this.asyncStatusPropertyName = asynchronousStatusPropertyName;
    }
    
    @XmlElement(name = "attributes", required = false)
    public Map<String, String> getAttributes() {
        return this.attributes;
    }
    
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
    
    @XmlElement(name = "eventName", required = false)
    public String getEventName() {
        return this.eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @XmlElement(name = "eventProperties", required = false)
    public Map<String, TypeMetadataResource> getEventProperties() {
        return this.eventProperties;
    }

    public void setEventProperties(Map<String, TypeMetadataResource> eventProperties) {
        this.eventProperties = eventProperties;
    }

}
