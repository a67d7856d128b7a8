/*
 * Maps a WS-Addressing EndpointReference element for JAXB, binding fields directly. Only the
 * address takes part in XML, while the reference parameters are held alongside it in memory.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"address"})
@XmlRootElement(name = "EndpointReference")
public class PullPointEndpointReference {

    @XmlElement(namespace = "http://www.w3.org/2005/08/addressing", name = "Address", required = true)
    private String address;

    // Excluded from both JAXB and Jackson, so this list is never filled by unmarshalling and must
    // be set through setReferenceParameters.
    @JsonIgnore
    @XmlTransient
    private List<String> referenceParameters;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<String> getReferenceParameters() {
        return referenceParameters;
    }

    public void setReferenceParameters(List<String> referenceParameters) {
        this.referenceParameters = referenceParameters;
    }
}
