package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioSourceConfiguration;

/**
 * This response carries a single audio source configuration under the root element
 * GetAudioSourceConfigurationResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configuration"
})
@XmlRootElement(name = "GetAudioSourceConfigurationResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioSourceConfigurationResponse {

    // The element is required by the schema, but nothing here stops it from being set to null.
    @XmlElement(name = "Configuration", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected AudioSourceConfiguration configuration;

    /**
     * Gets the value of the configuration property.
     * 
     * @return
     *     possible object is
     *     {@link AudioSourceConfiguration }
     *     
     */
    public AudioSourceConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Sets the value of the configuration property.
     * 
     * @param value
     *     allowed object is
     *     {@link AudioSourceConfiguration }
     *     
     */
    public void setConfiguration(AudioSourceConfiguration value) {
        this.configuration = value;
    }

}
