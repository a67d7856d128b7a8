package com.welvera.knxng.domovea.mapping.catalog;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}DomoveaDevices"/>
 *       &lt;/sequence>
 *       &lt;attribute name="AJS" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "domoveaDevices"
})
public class Function {

    // Required single child, held as null when it is missing.
    @XmlElement(name = "DomoveaDevices", required = true)
    protected DomoveaDevices domoveaDevices;
    // xs:integer has no size limit, so BigInteger keeps any value; the field is null when the
    // attribute is absent.
    @XmlAttribute(name = "AJS")
    protected BigInteger ajs;

    /**
     * Gets the value of the domoveaDevices property.
     * 
     * @return
     *     possible object is
     *     {@link DomoveaDevices }
     *     
     */
    public DomoveaDevices getDomoveaDevices() {
        return domoveaDevices;
    }

    /**
     * Sets the value of the domoveaDevices property.
     * 
     * @param value
     *     allowed object is
     *     {@link DomoveaDevices }
     *     
     */
    public void setDomoveaDevices(DomoveaDevices value) {
        this.domoveaDevices = value;
    }

    /**
     * Gets the value of the aJS property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getAJS() {
        // May return null; callers need a check before doing arithmetic with it.
        return ajs;
    }

    /**
     * Sets the value of the aJS property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setAJS(BigInteger value) {
        this.ajs = value;
    }

}
