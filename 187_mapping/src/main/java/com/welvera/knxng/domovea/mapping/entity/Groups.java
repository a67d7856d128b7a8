/*
 * JAXB wrapper holding the Group elements of the configuration in document order.
 */
package com.welvera.knxng.domovea.mapping.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The groups of the exported house configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "group"
})
public class Groups {

    @XmlElement(name = "Group")
    protected List<Group> group;

    // Creates the list on first call, so it never returns null; it returns the live list, so
    // adding to it adds groups to this wrapper.
    public List<Group> getGroup() {
        if (group == null) {
            group = new ArrayList<Group>();
        }
        return this.group;
    }
}
