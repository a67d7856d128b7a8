package org.pellatec.ver10.deviceio.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Anonymous complex type for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SerialPortToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "", propOrder = {
    "serialPortToken"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetSerialPortConfigurationOptions")
public class GetSerialPortConfigurationOptions {

    // Required element; JAXB keeps null when it is absent instead of raising an error.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "SerialPortToken", required = true)
    protected String serialPortToken;

    /**
     * Gets the value of the serialPortToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSerialPortToken() {
        // May return null for a request lacking SerialPortToken.
        return serialPortToken;
    }

    /**
     * Sets the value of the serialPortToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSerialPortToken(String value) {
        // Null here produces a request missing a required element.
        this.serialPortToken = value;
    }

}
