/*
 * JAXB root element wrapping a single Capabilities child. Java code uses a plain getter and
 * setter, while JAXB binds the field itself under field access.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "capabilities"
})
@XmlRootElement(name = "GetServiceCapabilitiesResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetServiceCapabilitiesResponse {

    // Declared required in the binding, yet nothing in the class stops it from being null, so
    // callers must set it before marshalling.
    @XmlElement(name = "Capabilities", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected Capabilities capabilities;

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities value) {
        this.capabilities = value;
    }

}
