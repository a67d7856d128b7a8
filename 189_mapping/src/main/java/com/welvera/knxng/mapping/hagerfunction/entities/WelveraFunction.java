package com.welvera.knxng.mapping.hagerfunction.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One function of the function mapping file: its id (the function number a channel of the
 * imported file carries) and the user function, with its parameter values, it maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WelveraFunction", propOrder = {
    "userFunction"
})
public class WelveraFunction {

    // The user function element is required, and each function maps to exactly one user function.
    @XmlElement(required = true)
    protected UserFunction userFunction;
    // The id is an Integer, so a function read without an id attribute has null here.
    @XmlAttribute(name = "id")
    protected Integer id;

    public UserFunction getUserFunction() {
        return userFunction;
    }

    public void setUserFunction(UserFunction value) {
        this.userFunction = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

}
