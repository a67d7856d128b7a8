package com.welvera.easy.services.catalog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parameter values that select a user function of a channel.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParametersOfUserFunction", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "parameter"
})
public class ParametersOfUserFunction {

    // Null until getParameter is called or JAXB fills it by field access. There is no setter:
    // callers add to the list that getParameter returns.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected List<ParametersOfUserFunction.Parameter> parameter;

    /**
     * @return the live list of parameters (never null)
     */
    public List<ParametersOfUserFunction.Parameter> getParameter() {
        // Created on first access, so the getter never gives null, even for an element with no
        // parameter children. Changes to the returned list change this object.
        if (parameter == null) {
            parameter = new ArrayList<ParametersOfUserFunction.Parameter>();
        }
        return this.parameter;
    }

    /**
     * A parameter name (catalog key) and its value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Parameter {

        /**
         * An empty type name makes this an anonymous type: the element declared inline in the
         * parent.
         */
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "value", required = true)
        protected BigInteger value;

        /**
         * @return the parameter name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the value
         */
        public BigInteger getValue() {
            return value;
        }

        /**
         * @param name the parameter name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @param value the value
         */
        public void setValue(BigInteger value) {
            this.value = value;
        }
    }
}
