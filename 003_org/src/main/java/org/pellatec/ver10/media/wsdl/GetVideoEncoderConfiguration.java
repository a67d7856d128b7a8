/*
 * JAXB root element that identifies one video encoder configuration by its token, carried as the
 * single required ConfigurationToken child.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurationToken"
})
@XmlRootElement(name = "GetVideoEncoderConfiguration", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoEncoderConfiguration {

    // Stored as given: the setter passes null or empty strings through, and the class itself does
    // not enforce the required flag.
    @XmlElement(name = "ConfigurationToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String configurationToken;

    public String getConfigurationToken() {
        return configurationToken;
    }

    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

}
