package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioOutputConfiguration;

/**
 * JAXB binds this class by its fields, not its accessors, so the field names and annotations set
 * the XML shape. With an empty type name it is an anonymous type, used only as the root element
 * GetAudioOutputConfigurationResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configuration"
})
@XmlRootElement(name = "GetAudioOutputConfigurationResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioOutputConfigurationResponse {

    // The element is marked required in the schema, but JAXB never rejects a null here on its own.
    @XmlElement(name = "Configuration", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected AudioOutputConfiguration configuration;

    /**
     * Gets the value of the configuration property.
     * 
     * @return
     *     possible object is
     *     {@link AudioOutputConfiguration }
     *     
     */
    public AudioOutputConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Sets the value of the configuration property.
     * 
     * @param value
     *     allowed object is
     *     {@link AudioOutputConfiguration }
     *     
     */
    public void setConfiguration(AudioOutputConfiguration value) {
        this.configuration = value;
    }

}
