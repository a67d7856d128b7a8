/*
 * JAXB root element pairing a StreamSetup with a profile token string, both required children.
 * Under field access JAXB reads the fields directly. The propOrder fixes the XML sequence as
 * StreamSetup first, then ProfileToken, whatever order the setters are called in.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "streamSetup",
    "profileToken"
})
@XmlRootElement(name = "GetStreamUri", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetStreamUri {

    // First in the sequence; reordering propOrder would change the element order written into the
    // XML.
    @XmlElement(name = "StreamSetup", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected StreamSetup streamSetup;
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String profileToken;

    public StreamSetup getStreamSetup() {
        return streamSetup;
    }

    public void setStreamSetup(StreamSetup value) {
        this.streamSetup = value;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
