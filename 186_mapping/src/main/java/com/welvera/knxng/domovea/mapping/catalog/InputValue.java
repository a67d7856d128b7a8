package com.welvera.knxng.domovea.mapping.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One value of a catalog mapping: the input value ("val" attribute) and the value it maps to
 * (the element's text).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "InputValue")
public class InputValue {

    // The element's text holds the value mapped to. The "val" attribute holds the input value.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "val")
    protected String val;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVal() {
        return val;
    }

    // This sets the val field (the "val" attribute), not the value field, even though its
    // parameter is named value.
    public void setVal(String value) {
        this.val = value;
    }
}
