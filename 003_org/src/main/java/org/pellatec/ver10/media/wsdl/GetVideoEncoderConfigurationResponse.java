/*
 * JAXB root element wrapping one VideoEncoderConfiguration under the Configuration element name.
 * JAXB sets the field directly during unmarshalling, and Java callers use the getter and setter,
 * which only store and return the reference.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoEncoderConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configuration"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoEncoderConfigurationResponse {

    // Required by the binding but not checked here, so it is null until setConfiguration runs or
    // JAXB fills it.
    @XmlElement(name = "Configuration", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected VideoEncoderConfiguration configuration;

    public VideoEncoderConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(VideoEncoderConfiguration value) {
        this.configuration = value;
    }

}
