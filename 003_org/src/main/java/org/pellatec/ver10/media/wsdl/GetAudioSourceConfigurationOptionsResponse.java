package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioSourceConfigurationOptions;

/**
 * This response carries one options object under the root element
 * GetAudioSourceConfigurationOptionsResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "options"
})
@XmlRootElement(name = "GetAudioSourceConfigurationOptionsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioSourceConfigurationOptionsResponse {

    // The element is marked required, yet a null value is accepted unless validation is turned on.
    @XmlElement(name = "Options", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected AudioSourceConfigurationOptions options;

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link AudioSourceConfigurationOptions }
     *     
     */
    public AudioSourceConfigurationOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link AudioSourceConfigurationOptions }
     *     
     */
    public void setOptions(AudioSourceConfigurationOptions value) {
        this.options = value;
    }

}
