package com.welvera.knxng.domovea.mapping.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A metadata property of a device: its name and its value, in the exported house configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class MetaDataProperty {

    @XmlAttribute(name = "Name", required = true)
    protected String name;
    /**
     * Both name and value are plain text. Interpreting the value is left to whoever reads the
     * property.
     */
    @XmlAttribute(name = "Value", required = true)
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
