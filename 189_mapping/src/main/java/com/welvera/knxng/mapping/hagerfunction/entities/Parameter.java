package com.welvera.knxng.mapping.hagerfunction.entities;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One parameter value of a user function in the function mapping file: the parameter name and
 * its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter")
public class Parameter {

    @XmlAttribute(name = "name")
    protected String name;
    /**
     * A BigInteger holds integers of any size. A parameter read without a value attribute has null
     * here.
     */
    @XmlAttribute(name = "value")
    protected BigInteger value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BigInteger getValue() {
        return value;
    }

    public void setValue(BigInteger value) {
        this.value = value;
    }

}
