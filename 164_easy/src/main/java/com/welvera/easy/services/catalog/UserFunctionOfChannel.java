package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserFunctionOfChannel", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "parameters"
})
public class UserFunctionOfChannel {

    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected ParametersOfUserFunction parameters;
    // This is an optional attribute, and it stays null when absent.
    @XmlAttribute(name = "id")
    protected Integer id;
    // The field carries a leading underscore because default is a Java keyword. The XML attribute
    // is still named "default".
    @XmlAttribute(name = "default")
    protected Boolean _default;

    /**
     * Gets the value of the parameters property.
     *
     * @return possible object is {@link ParametersOfUserFunction }
     *
     */
    public ParametersOfUserFunction getParameters() {
        return parameters;
    }

    /**
     * Sets the value of the parameters property.
     *
     * @param value allowed object is {@link ParametersOfUserFunction }
     *
     */
    public void setParameters(ParametersOfUserFunction value) {
        this.parameters = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the default property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public boolean isDefault() {
        // A missing attribute reads as false, while the field keeps null so that nothing is
        // marshalled.
        if (_default == null) {
            return false;
        } else {
            return _default;
        }
    }

    /**
     * Sets the value of the default property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setDefault(Boolean value) {
        this._default = value;
    }

}
