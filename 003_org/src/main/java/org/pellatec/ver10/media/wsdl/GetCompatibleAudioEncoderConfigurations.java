package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This request carries one profile token, and the matching response returns the audio encoder
 * configurations for that profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "profileToken"
})
@XmlRootElement(name = "GetCompatibleAudioEncoderConfigurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetCompatibleAudioEncoderConfigurations {

    // The token is required by the schema, but a null value is not blocked here.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String profileToken;

    /**
     * Gets the value of the profileToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProfileToken() {
        return profileToken;
    }

    /**
     * Sets the value of the profileToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
