package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ParametersCatalog complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParametersCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "parameter"
})
public class ParametersCatalog {

    // Unlike PrivateParameters, this parameter list isn't marked required, so an empty catalog is
    // valid in the schema.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected List<ParameterCatalog> parameter;

    /**
     * Gets the value of the parameter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterCatalog }
     * 
     * 
     */
    public List<ParameterCatalog> getParameter() {
        // Lazily created so callers always get a list.
        if (parameter == null) {
            parameter = new ArrayList<ParameterCatalog>();
        }
        return this.parameter;
    }

}
