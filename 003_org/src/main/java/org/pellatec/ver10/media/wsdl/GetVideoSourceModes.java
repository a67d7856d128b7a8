package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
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
 *         &lt;element name="VideoSourceToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "videoSourceToken"
})
@XmlRootElement(name = "GetVideoSourceModes", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourceModes {

    // With required set to true, the JAXB schema generator emits this element without minOccurs
    // zero. JAXB does not reject a null value at runtime, though; a null token marshals to no
    // element at all.
    @XmlElement(name = "VideoSourceToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String videoSourceToken;

    /**
     * Gets the value of the videoSourceToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVideoSourceToken() {
        // This returns null until a value has been set, or after unmarshalling input that lacked
        // the element.
        return videoSourceToken;
    }

    /**
     * Sets the value of the videoSourceToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVideoSourceToken(String value) {
        // No check is made here, so null or an empty string is stored exactly as given.
        this.videoSourceToken = value;
    }

}
