/*
 * JAXB root element carrying two optional tokens, ConfigurationToken then ProfileToken, in the
 * order propOrder fixes. Neither element is marked required, so either or both fields may stay
 * null.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurationToken",
    "profileToken"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationOptions", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoEncoderConfigurationOptions {

    // Optional in the binding; when left null, JAXB leaves the ConfigurationToken element out of
    // the marshalled XML.
    @XmlElement(name = "ConfigurationToken", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected String configurationToken;
    // Also optional, and the class sets no rule on how the two tokens combine.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected String profileToken;

    public String getConfigurationToken() {
        return configurationToken;
    }

    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
