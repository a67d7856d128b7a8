package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZSpeed;

/**
 * Request to move to a stored preset. The XML order is ProfileToken, then PresetToken, then Speed.
 * Changing propOrder changes the order of the elements on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "profileToken",
    "presetToken",
    "speed"
})
@XmlRootElement(name = "GotoPreset", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GotoPreset {

    // Required in the schema. A null value is not rejected, only omitted.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected String profileToken;
    // Also required. It must name a preset in the profile given above, which is typically one
    // returned by GetPresets.
    @XmlElement(name = "PresetToken", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected String presetToken;
    // Optional. When null the Speed element is not written, and the request carries no speed
    // value.
    @XmlElement(name = "Speed", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
    protected PTZSpeed speed;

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
     * Gets the value of the presetToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPresetToken() {
        return presetToken;
    }

    /**
     * Sets the value of the presetToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPresetToken(String value) {
        this.presetToken = value;
    }

    /**
     * Gets the value of the speed property.
     * 
     * @return
     *     possible object is
     *     {@link PTZSpeed }
     *     
     */
    public PTZSpeed getSpeed() {
        return speed;
    }

    /**
     * Sets the value of the speed property.
     * 
     * @param value
     *     allowed object is
     *     {@link PTZSpeed }
     *     
     */
    public void setSpeed(PTZSpeed value) {
        this.speed = value;
    }

}
