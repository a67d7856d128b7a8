package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZStatus;

/**
 * Wrapper for the GetStatusResponse root element. It carries a single PTZStatus.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "ptzStatus"
})
@XmlRootElement(name = "GetStatusResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetStatusResponse {

    // The XML element name and the getter both use PTZStatus, while the field is ptzStatus. The
    // binding follows the annotation.
    @XmlElement(name = "PTZStatus", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected PTZStatus ptzStatus;

    /**
     * Gets the value of the ptzStatus property.
     * 
     * @return
     *     possible object is
     *     {@link PTZStatus }
     *     
     */
    public PTZStatus getPTZStatus() {
        return ptzStatus;
    }

    /**
     * Sets the value of the ptzStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link PTZStatus }
     *     
     */
    public void setPTZStatus(PTZStatus value) {
        this.ptzStatus = value;
    }

}
