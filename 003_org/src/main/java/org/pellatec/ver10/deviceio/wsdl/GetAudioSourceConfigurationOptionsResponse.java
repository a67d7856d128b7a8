package org.pellatec.ver10.deviceio.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioSourceConfigurationOptions;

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
 *         &lt;element name="AudioSourceOptions" type="{http://www.pellatec.org/ver10/schema}AudioSourceConfigurationOptions"/>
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
    "audioSourceOptions",
    "any"
})
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "GetAudioSourceConfigurationOptionsResponse")
public class GetAudioSourceConfigurationOptionsResponse {

    // Required by the schema, though nothing stops a null value being set or left after unmarshal.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "AudioSourceOptions", required = true)
    protected AudioSourceConfigurationOptions audioSourceOptions;
    // Extension elements after AudioSourceOptions land here, as bound objects when their type is
    // known to the context, otherwise as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the audioSourceOptions property.
     * 
     * @return
     *     possible object is
     *     {@link AudioSourceConfigurationOptions }
     *     
     */
    public AudioSourceConfigurationOptions getAudioSourceOptions() {
        return audioSourceOptions;
    }

    /**
     * Sets the value of the audioSourceOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link AudioSourceConfigurationOptions }
     *     
     */
    public void setAudioSourceOptions(AudioSourceConfigurationOptions value) {
        this.audioSourceOptions = value;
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
        // Lazy creation means getAny never returns null, even on an instance built by unmarshal
        // with no trailing elements.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        // The caller receives the same list the marshaller later writes, so changes to it show up
        // in the outgoing XML.
        return this.any;
    }

}
