package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PresetTour;

/**
 * Request to replace a tour on a profile. The full PresetTour object is sent, and ProfileToken
 * comes first in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "profileToken",
    "presetTour"
})
@XmlRootElement(name = "ModifyPresetTour", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class ModifyPresetTour {

    // Required in the schema, though JAXB does not enforce it when marshalling.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected String profileToken;
    // Required. This object carries the tour contents that are sent, and a null value simply drops
    // the element.
    @XmlElement(name = "PresetTour", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected PresetTour presetTour;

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
     * Gets the value of the presetTour property.
     * 
     * @return
     *     possible object is
     *     {@link PresetTour }
     *     
     */
    public PresetTour getPresetTour() {
        return presetTour;
    }

    /**
     * Sets the value of the presetTour property.
     * 
     * @param value
     *     allowed object is
     *     {@link PresetTour }
     *     
     */
    public void setPresetTour(PresetTour value) {
        this.presetTour = value;
    }

}
