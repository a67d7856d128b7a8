package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZNode;

/**
 * Wrapper for the GetNodeResponse root element. With FIELD access, JAXB binds the annotated field
 * directly and the getter and setter play no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "ptzNode"
})
@XmlRootElement(name = "GetNodeResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetNodeResponse {

    // Marked as required in the schema, but JAXB does not enforce this. A null field is simply
    // left out when marshalling, so callers must set it before sending.
    @XmlElement(name = "PTZNode", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected PTZNode ptzNode;

    /**
     * Gets the value of the ptzNode property.
     * 
     * @return
     *     possible object is
     *     {@link PTZNode }
     *     
     */
    public PTZNode getPTZNode() {
        return ptzNode;
    }

    /**
     * Sets the value of the ptzNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link PTZNode }
     *     
     */
    public void setPTZNode(PTZNode value) {
        this.ptzNode = value;
    }

}
