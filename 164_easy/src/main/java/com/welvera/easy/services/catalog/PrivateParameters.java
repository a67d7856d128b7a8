package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java-Klasse für PrivateParameters complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivateParameters", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "parameter"
})
public class PrivateParameters {

    // Parameter entries are ParameterOfChannel, the same type used inside
    // FunctionOfChannel.Parameters.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<ParameterOfChannel> parameter;
    // The hexBinary attribute is decoded into raw bytes; nothing here checks it against
    // parameterSize.
    @XmlAttribute(name = "defaultValues")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] defaultValues;
    // An Integer wrapper, so it is null when the attribute is absent.
    @XmlAttribute(name = "parameterSize")
    protected Integer parameterSize;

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
     * {@link ParameterOfChannel }
     * 
     * 
     */
    public List<ParameterOfChannel> getParameter() {
        // Lazily created so callers always get a list.
        if (parameter == null) {
            parameter = new ArrayList<ParameterOfChannel>();
        }
        return this.parameter;
    }

    /**
     * Ruft den Wert der defaultValues-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getDefaultValues() {
        // The stored array is returned, not a copy.
        return defaultValues;
    }

    /**
     * Legt den Wert der defaultValues-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setDefaultValues(byte[] value) {
        this.defaultValues = value;
    }

    /**
     * Ruft den Wert der parameterSize-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getParameterSize() {
        return parameterSize;
    }

    /**
     * Legt den Wert der parameterSize-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setParameterSize(Integer value) {
        this.parameterSize = value;
    }

}
