package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One allowed value of an enumerated catalog parameter: the value and its label (a translation
 * key).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterEnumValues", namespace = "http://www.welvera.com/knxng/catalog")
public class ParameterEnumValues {

    /**
     * Without schema validation, JAXB does not enforce required. A missing attribute leaves value
     * at 0 and label null.
     */
    @XmlAttribute(name = "value", required = true)
    protected int value;
    @XmlAttribute(name = "label", required = true)
    protected String label;

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
