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
 *         &lt;element name="RelayOutputToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken" minOccurs="0"/>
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
    "relayOutputToken"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetRelayOutputOptions")
public class GetRelayOutputOptions {

    // Optional in the schema, so null is valid and drops the RelayOutputToken element from the
    // request.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "RelayOutputToken")
    protected String relayOutputToken;

    /**
     * Gets the value of the relayOutputToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelayOutputToken() {
        // Returns null when the request named no relay output.
        return relayOutputToken;
    }

    /**
     * Sets the value of the relayOutputToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelayOutputToken(String value) {
        // Null clears the token so the element is omitted on marshal.
        this.relayOutputToken = value;
    }

}
