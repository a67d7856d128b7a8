package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.MetadataConfigurationOptions;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Options"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "options" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetMetadataConfigurationOptionsResponse")
public class GetMetadataConfigurationOptionsResponse {

    // Options is required in the schema, but the field is not filled in automatically; it stays
    // null until set or unmarshalled, and a null value is marshalled without an Options element.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Options", required = true)
    protected MetadataConfigurationOptions options;

    /**
     * Gets the value of the options property.
     *
     * @return possible object is {@link MetadataConfigurationOptions }
     *
     */
    public MetadataConfigurationOptions getOptions() {
        // Returns null when no Options element was set or unmarshalled, so callers must check
        // before use.
        return options;
    }

    /**
     * Sets the value of the options property.
     *
     * @param value
     *            allowed object is {@link MetadataConfigurationOptions }
     *
     */
    public void setOptions(MetadataConfigurationOptions value) {
        // Stores the given reference without copying it or checking it, so later changes to the
        // passed object show up in this response.
        this.options = value;
    }

}
