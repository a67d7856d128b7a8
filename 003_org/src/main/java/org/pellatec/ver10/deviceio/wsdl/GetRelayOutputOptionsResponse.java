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
 *         &lt;element name="RelayOutputOptions" type="{http://www.pellatec.org/ver10/schema}RelayOutputOptions" maxOccurs="unbounded" minOccurs="0"/>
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
    "relayOutputOptions"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetRelayOutputOptionsResponse")
public class GetRelayOutputOptionsResponse {

    // Holds zero or more RelayOutputOptions entries in document order; stays null until first read
    // if none were present.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "RelayOutputOptions")
    protected List<RelayOutputOptions> relayOutputOptions;

    /**
     * Gets the value of the relayOutputOptions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relayOutputOptions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelayOutputOptions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelayOutputOptions }
     * 
     * 
     */
    public List<RelayOutputOptions> getRelayOutputOptions() {
        // Creating the list on demand keeps the getter non-null for callers iterating the result.
        if (relayOutputOptions == null) {
            relayOutputOptions = new ArrayList<RelayOutputOptions>();
        }
        // Returns the backing list itself, so edits change this response directly.
        return this.relayOutputOptions;
    }

}
