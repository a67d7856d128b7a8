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
 *         &lt;element name="SerialPortConfiguration" type="{http://www.pellatec.org/ver10/schema}SerialPortConfiguration"/>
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
    "serialPortConfiguration"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetSerialPortConfigurationResponse")
public class GetSerialPortConfigurationResponse {

    // Required by the schema; an absent element unmarshals to null rather than an error.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "SerialPortConfiguration", required = true)
    protected SerialPortConfiguration serialPortConfiguration;

    /**
     * Gets the value of the serialPortConfiguration property.
     * 
     * @return
     *     possible object is
     *     {@link SerialPortConfiguration }
     *     
     */
    public SerialPortConfiguration getSerialPortConfiguration() {
        // Can be null when the response lacked SerialPortConfiguration.
        return serialPortConfiguration;
    }

    /**
     * Sets the value of the serialPortConfiguration property.
     * 
     * @param value
     *     allowed object is
     *     {@link SerialPortConfiguration }
     *     
     */
    public void setSerialPortConfiguration(SerialPortConfiguration value) {
        // Null leaves the required element out of the marshalled response.
        this.serialPortConfiguration = value;
    }

}
