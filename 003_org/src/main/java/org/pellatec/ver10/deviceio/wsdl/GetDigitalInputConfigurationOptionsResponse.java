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
 *         &lt;element name="DigitalInputOptions" type="{http://www.pellatec.org/ver10/schema}DigitalInputConfigurationOptions"/>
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
    "digitalInputOptions"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetDigitalInputConfigurationOptionsResponse")
public class GetDigitalInputConfigurationOptionsResponse {

    // Required element; leaving it null yields a response without DigitalInputOptions, which the
    // schema does not allow.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "DigitalInputOptions", required = true)
    protected DigitalInputConfigurationOptions digitalInputOptions;

    /**
     * Gets the value of the digitalInputOptions property.
     * 
     * @return
     *     possible object is
     *     {@link DigitalInputConfigurationOptions }
     *     
     */
    public DigitalInputConfigurationOptions getDigitalInputOptions() {
        // Can be null after unmarshal if the peer omitted the element, since JAXB does not enforce
        // required.
        return digitalInputOptions;
    }

    /**
     * Sets the value of the digitalInputOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link DigitalInputConfigurationOptions }
     *     
     */
    public void setDigitalInputOptions(DigitalInputConfigurationOptions value) {
        // Replaces the held options object by reference.
        this.digitalInputOptions = value;
    }

}
