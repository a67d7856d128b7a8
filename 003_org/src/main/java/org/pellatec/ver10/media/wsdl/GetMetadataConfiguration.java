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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}ConfigurationToken"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configurationToken" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetMetadataConfiguration")
public class GetMetadataConfiguration {

    // Required in the schema, but the setter still accepts null, and a null value omits
    // ConfigurationToken from the marshalled request instead of failing.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ConfigurationToken", required = true)
    protected String configurationToken;

    /**
     * Gets the value of the configurationToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getConfigurationToken() {
        // Returns null until a value is set or unmarshalled, because the field is never given a
        // default value.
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
        // Stores the given reference without validation; null or empty tokens are accepted here
        // and are marshalled unchanged.
        this.configurationToken = value;
    }

}
