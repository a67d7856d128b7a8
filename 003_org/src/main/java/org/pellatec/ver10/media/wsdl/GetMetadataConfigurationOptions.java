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
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}ConfigurationToken" minOccurs="0"/&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}ProfileToken" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configurationToken", "profileToken" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetMetadataConfigurationOptions")
public class GetMetadataConfigurationOptions {

    // Both tokens in this request are optional in the schema, so either one, both, or neither may
    // be null. A null field is simply left out of the XML.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ConfigurationToken")
    protected String configurationToken;
    // When both tokens are set, ConfigurationToken is always written before ProfileToken, because
    // that order is fixed by propOrder, not by the order of the setter calls.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ProfileToken")
    protected String profileToken;

    /**
     * Gets the value of the configurationToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getConfigurationToken() {
        // Returns null when the ConfigurationToken element is absent, which is valid here because
        // the element is optional.
        return configurationToken;
    }

    /**
     * Sets the value of the configurationToken property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setConfigurationToken(String value) {
        // Setting null removes ConfigurationToken from the marshalled request, rather than writing
        // an empty element.
        this.configurationToken = value;
    }

    /**
     * Gets the value of the profileToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProfileToken() {
        // Returns null when the ProfileToken element is absent, which is valid here because the
        // element is optional.
        return profileToken;
    }

    /**
     * Sets the value of the profileToken property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setProfileToken(String value) {
        // Setting null removes ProfileToken from the marshalled request, rather than writing an
        // empty element.
        this.profileToken = value;
    }

}
