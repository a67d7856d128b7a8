package org.pellatec.ver10.deviceio.wsdl;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="SerialPort" type="{http://www.pellatec.org/ver10/schema}SerialPort" maxOccurs="unbounded" minOccurs="0"/>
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
    "serialPort"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetSerialPortsResponse")
public class GetSerialPortsResponse {

    // Zero or more SerialPort elements map here in document order; none leaves the field null
    // until first access.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "SerialPort")
    protected List<SerialPort> serialPort;

    /**
     * Gets the value of the serialPort property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the serialPort property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSerialPort().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SerialPort }
     * 
     * 
     */
    public List<SerialPort> getSerialPort() {
        // Lazy creation ensures callers never get null, even for a response with no ports.
        if (serialPort == null) {
            serialPort = new ArrayList<SerialPort>();
        }
        // Backing list, not a snapshot; changes go straight into this response.
        return this.serialPort;
    }

}
