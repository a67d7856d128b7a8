package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProfileToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *         &lt;element name="ConfigurationToken" type="{http://www.pellatec.org/ver10/schema}ReferenceToken"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "profileToken",
    "configurationToken"
})
@XmlRootElement(name = "AddAudioSourceConfiguration", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class AddAudioSourceConfiguration {

    // Marked required for JAXB output, but nothing here rejects null; a null token still
    // serializes as a missing element.
    @XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String profileToken;
    // Must follow ProfileToken on the wire, as fixed by propOrder; renaming the field means
    // updating propOrder too.
    @XmlElement(name = "ConfigurationToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected String configurationToken;

    /**
     * Gets the value of the profileToken property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProfileToken() {
        // Returns whatever was set, including null or an empty string; no token format is checked.
        return profileToken;
    }

    /**
     * Sets the value of the profileToken property.
     * 
     * @param value
     *     allowed object is {@link String }
     * 
     */
    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    /**
     * Gets the value of the configurationToken property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getConfigurationToken() {
        return configurationToken;
    }

    /**
     * Sets the value of the configurationToken property.
     * 
     * @param value
     *     allowed object is {@link String }
     * 
     */
    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

}
