package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * meta data of a parameter
 * 
 * <p>Java-Klasse für ParameterCatalog complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "name",
    "type",
    "size",
    "isMAMC",
    "hexValue",
    "enumValue"
})
public class ParameterCatalog {

    // propOrder fixes the order of name, type, size, isMAMC, hexValue and enumValue in output.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String name;
    // The type element is hex text decoded into bytes; type = String.class tells JAXB the XML side
    // is a string.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] type;
    // A primitive int, so a missing size element reads as 0 and can't be told apart from an
    // explicit 0.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int size;
    // A Boolean wrapper, so a missing isMAMC gives null; isIsMAMC() may return null.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Boolean isMAMC;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected ParameterHexValue hexValue;
    // Repeated enumValue elements are collected in order; there is no wrapper element around them.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected List<ParameterEnumValues> enumValue;

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der type-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getType() {
        // The stored array is returned, not a copy.
        return type;
    }

    /**
     * Legt den Wert der type-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setType(byte[] value) {
        this.type = value;
    }

    /**
     * Ruft den Wert der size-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     int
     */
    public int getSize() {
        // Returns 0 when the element was absent.
        return size;
    }

    /**
     * Legt den Wert der size-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     int
     */
    public void setSize(int value) {
        this.size = value;
    }

    /**
     * Ruft den Wert der isMAMC-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsMAMC() {
        return isMAMC;
    }

    /**
     * Legt den Wert der isMAMC-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsMAMC(Boolean value) {
        this.isMAMC = value;
    }

    /**
     * Ruft den Wert der hexValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ParameterHexValue }
     *     
     */
    public ParameterHexValue getHexValue() {
        return hexValue;
    }

    /**
     * Legt den Wert der hexValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ParameterHexValue }
     *     
     */
    public void setHexValue(ParameterHexValue value) {
        this.hexValue = value;
    }

    /**
     * Gets the value of the enumValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the enumValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEnumValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterEnumValues }
     * 
     * 
     */
    public List<ParameterEnumValues> getEnumValue() {
        // Lazily created so the list is never null.
        if (enumValue == null) {
            enumValue = new ArrayList<ParameterEnumValues>();
        }
        return this.enumValue;
    }

}
