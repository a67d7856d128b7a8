package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both tokens are optional, and propOrder fixes ConfigurationToken before ProfileToken in the
 * output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurationToken",
    "profileToken"
})
@XmlRootElement(name = "GetAudioSourceConfigurationOptions", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioSourceConfigurationOptions {

    // This may be left null, and a null field is simply left out when marshalling.
    @XmlElement(name = "ConfigurationToken", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected String configurationToken;
    // This is also optional. Either token, both, or neither may be set.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected String profileToken;

    /**
     * Gets the value of the configurationToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigurationToken() {
        return configurationToken;
    }

    /**
     * Sets the value of the configurationToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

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
