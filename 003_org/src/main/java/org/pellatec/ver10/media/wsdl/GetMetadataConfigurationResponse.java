package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.MetadataConfiguration;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Configuration"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configuration" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetMetadataConfigurationResponse")
public class GetMetadataConfigurationResponse {

    // Configuration is required in the schema, but nothing enforces it; null is accepted by the
    // setter and results in the element being left out when marshalled.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Configuration", required = true)
    protected MetadataConfiguration configuration;

    /**
     * Gets the value of the configuration property.
     *
     * @return possible object is {@link MetadataConfiguration }
     *
     */
    public MetadataConfiguration getConfiguration() {
        // Returns null when no Configuration element was set or unmarshalled, so callers must
        // check before use.
        return configuration;
    }

    /**
     * Sets the value of the configuration property.
     *
     * @param value
     *            allowed object is {@link MetadataConfiguration }
     *
     */
    public void setConfiguration(MetadataConfiguration value) {
        // Stores the given reference without copying it, so later changes to the passed object
        // show up here.
        this.configuration = value;
    }

}
