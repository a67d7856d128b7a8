package org.pellatec.ver10.deviceio.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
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
 *         &lt;element name="AudioSourceToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *         &lt;any/>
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
    "audioSourceToken",
    "any"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetAudioSourceConfigurationOptions")
public class GetAudioSourceConfigurationOptions {

    // Marked required, so the schema expects this element on every request, but JAXB does not
    // enforce that on unmarshal; a message without it leaves the field null.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "AudioSourceToken", required = true)
    protected String audioSourceToken;
    // Lax mode lets unmarshal turn any trailing element whose name is known to the JAXBContext
    // into its bound object; unknown elements stay as DOM Element nodes, so callers must handle
    // both.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the audioSourceToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAudioSourceToken() {
        return audioSourceToken;
    }

    /**
     * Sets the value of the audioSourceToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAudioSourceToken(String value) {
        this.audioSourceToken = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // The list is created lazily, so an instance that never saw extension elements keeps null
        // here and marshals no extra content.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        // Returns the live list; callers add extension content through it because no setter
        // exists.
        return this.any;
    }

}
