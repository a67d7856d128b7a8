/*
 * JAXB binding for one device element of the exported house configuration. The group-address and
 * metadata-property wrappers are child elements written in that order, as propOrder fixes, while
 * ID, Name, Description and BasicType are attributes. Field access means JAXB reads and writes the
 * fields directly rather than through the getters and setters. The child wrappers stay null when
 * their elements are absent, so callers check them before use.
 */
package com.welvera.knxng.domovea.mapping.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device of the exported house configuration: id, name, description, basic type, and its group
 * addresses and metadata properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "groupAddresses",
        "metadataProperties"
})
public class Device {

    @XmlElement(name = "GroupAddresses")
    protected GroupAddresses groupAddresses;
    @XmlElement(name = "MetadataProperties")
    protected MetadataProperties metadataProperties;
    // Boxed Integer, so a device whose ID attribute is absent or that is built in code without one
    // keeps a null id rather than 0.
    @XmlAttribute(name = "ID", required = true)
    protected Integer id;
    @XmlAttribute(name = "Name")
    protected String name;
    @XmlAttribute(name = "Description")
    protected String description;
    @XmlAttribute(name = "BasicType")
    protected String basicType;

    public GroupAddresses getGroupAddresses() {
        return groupAddresses;
    }

    public void setGroupAddresses(GroupAddresses value) {
        this.groupAddresses = value;
    }

    public MetadataProperties getMetadataProperties() {
        return metadataProperties;
    }

    public void setMetadataProperties(MetadataProperties value) {
        this.metadataProperties = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getBasicType() {
        return basicType;
    }

    public void setBasicType(String value) {
        this.basicType = value;
    }
}
