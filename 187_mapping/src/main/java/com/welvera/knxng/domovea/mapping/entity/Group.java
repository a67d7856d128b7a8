/*
 * JAXB binding for one group (location) element: a DevicesInGroup child element plus ID, Name,
 * Description and ParentID attributes, read and written through the fields. The parent is held
 * only as a numeric id, not as a reference to another Group. The device list stays null when its
 * element is absent.
 */
package com.welvera.knxng.domovea.mapping.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group (a location) of the exported house configuration: id, name, description, the id of
 * its parent group and the ids of its devices.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "devicesInGroup"
})
public class Group {

    @XmlElement(name = "DevicesInGroup")
    protected DevicesInGroup devicesInGroup;
    // Primitive int and long ids: an absent attribute leaves them at 0, not null, unlike Device
    // whose id is an Integer.
    @XmlAttribute(name = "ID", required = true)
    protected int id;
    @XmlAttribute(name = "Name")
    protected String name;
    @XmlAttribute(name = "Description")
    protected String description;
    @XmlAttribute(name = "ParentID", required = true)
    protected long parentId;

    public DevicesInGroup getDevicesInGroup() {
        return devicesInGroup;
    }

    public void setDevicesInGroup(DevicesInGroup value) {
        this.devicesInGroup = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long value) {
        this.parentId = value;
    }
}
