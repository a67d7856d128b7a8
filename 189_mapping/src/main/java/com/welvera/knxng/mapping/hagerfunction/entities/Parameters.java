/*
 * JAXB wrapper holding the parameter elements of one user function, each element named after the
 * field.
 */
package com.welvera.knxng.mapping.hagerfunction.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parameter values of a user function in the function mapping file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameters", propOrder = {
    "parameter"
})
public class Parameters {

    @XmlElement(required = true)
    protected List<Parameter> parameter;

    // Creates the list on first call, so it never returns null; the returned list is the live one,
    // so callers add parameters through it.
    public List<Parameter> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<Parameter>();
        }
        return this.parameter;
    }

}
