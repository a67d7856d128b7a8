package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PresetTour;

/**
 * Wrapper for the GetPresetTourResponse root element. It carries exactly one PresetTour.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "presetTour"
})
@XmlRootElement(name = "GetPresetTourResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetPresetTourResponse {

    // Required, but a null value is left out when marshalling instead of being rejected.
    @XmlElement(name = "PresetTour", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected PresetTour presetTour;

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
