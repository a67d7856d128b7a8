package org.pellatec.ver10.deviceio.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.DigitalInput;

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
 *         &lt;element name="DigitalInputs" type="{http://www.pellatec.org/ver10/schema}DigitalInput" maxOccurs="unbounded" minOccurs="0"/>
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
    "digitalInputs"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetDigitalInputsResponse")
public class GetDigitalInputsResponse {

    // Zero or more DigitalInputs elements map to this list in document order; none at all leaves
    // it null until the getter runs.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "DigitalInputs")
    protected List<DigitalInput> digitalInputs;

    /**
     * Gets the value of the digitalInputs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the digitalInputs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDigitalInputs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DigitalInput }
     * 
     * 
     */
    public List<DigitalInput> getDigitalInputs() {
        // Lazy creation means an empty response and an untouched instance both read as an empty
        // list, never null.
        if (digitalInputs == null) {
            digitalInputs = new ArrayList<DigitalInput>();
        }
        // Live list; adding here is the only way to populate this response.
        return this.digitalInputs;
    }

}
