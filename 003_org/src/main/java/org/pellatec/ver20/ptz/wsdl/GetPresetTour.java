package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for a single preset tour. Both tokens are required, and propOrder fixes the XML order as
 * ProfileToken, then PresetTourToken.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "profileToken",
    "presetTourToken"
})
@XmlRootElement(name = "GetPresetTour", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetPresetTour {

    // Reordering the names in propOrder changes the element order on the wire. Required is only
    // declared for the schema and is not checked when a field is null.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected String profileToken;
    // Required here, unlike in GetPresetTourOptions, where the tour token is optional.
    @XmlElement(name = "PresetTourToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected String presetTourToken;

    /**
     * Gets the value of the profileToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProfileToken() {
        return profileToken;
    }

    /**
     * Sets the value of the profileToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    /**
     * Gets the value of the presetTourToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPresetTourToken() {
        return presetTourToken;
    }

    /**
     * Sets the value of the presetTourToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPresetTourToken(String value) {
        this.presetTourToken = value;
    }

}
