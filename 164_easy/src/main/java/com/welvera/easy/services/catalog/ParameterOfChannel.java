package com.welvera.easy.services.catalog;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java-Klasse für ParameterOfChannel complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterOfChannel", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "parameterRef",
    "defaultValue",
    "restartType",
    "startIndex",
    "bitOffset",
    "propertyId"
})
public class ParameterOfChannel {

    // propOrder fixes the element order; parameterRef and defaultValue are required and written
    // first.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String parameterRef;
    // A BigInteger, so a default value of any size is kept without overflow.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected BigInteger defaultValue;
    // restartType, startIndex and bitOffset are optional wrappers, so each is null when absent.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer restartType;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer startIndex;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected Integer bitOffset;
    // propertyId is hex text held as bytes; an odd-length hex string can't be decoded into bytes.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] propertyId;
    // name and isVisible are attributes, not elements, so they are not listed in propOrder.
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "isVisible")
    protected Boolean isVisible;

    /**
     * Ruft den Wert der parameterRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParameterRef() {
        return parameterRef;
    }

    /**
     * Legt den Wert der parameterRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParameterRef(String value) {
        this.parameterRef = value;
    }

    /**
     * Ruft den Wert der defaultValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getDefaultValue() {
        return defaultValue;
    }

    /**
     * Legt den Wert der defaultValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setDefaultValue(BigInteger value) {
        this.defaultValue = value;
    }

    /**
     * Ruft den Wert der restartType-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRestartType() {
        return restartType;
    }

    /**
     * Legt den Wert der restartType-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRestartType(Integer value) {
        this.restartType = value;
    }

    /**
     * Ruft den Wert der startIndex-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStartIndex() {
        return startIndex;
    }

    /**
     * Legt den Wert der startIndex-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStartIndex(Integer value) {
        this.startIndex = value;
    }

    /**
     * Ruft den Wert der bitOffset-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getBitOffset() {
        return bitOffset;
    }

    /**
     * Legt den Wert der bitOffset-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setBitOffset(Integer value) {
        this.bitOffset = value;
    }

    /**
     * Ruft den Wert der propertyId-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPropertyId() {
        return propertyId;
    }

    /**
     * Legt den Wert der propertyId-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPropertyId(byte[] value) {
        this.propertyId = value;
    }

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
     * Ruft den Wert der isVisible-Eigenschaft ab; ohne Wert gilt true.
     * 
     * @return
     *     possible object is
     *     boolean
     *     
     */
    public boolean isIsVisible() {
        // A missing isVisible attribute counts as visible.
        if (isVisible == null) {
            return true;
        } else {
            // Unboxes the stored Boolean; the null case is handled above.
            return isVisible;
        }
    }

    /**
     * Legt den Wert der isVisible-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsVisible(Boolean value) {
        // Passing null brings back the default of true without writing the attribute.
        this.isVisible = value;
    }

}
