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
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetOSDs")
public class GetOSDs {

    // Optional here, unlike the other ConfigurationToken requests, which mark the element as
    // required. A null value simply leaves the element out of the request.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ConfigurationToken")
    protected String configurationToken;

    /**
     * Gets the value of the configurationToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getConfigurationToken() {
        // Returns null when the element is absent, which is valid for this request because the
        // token is optional.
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
        // Setting null omits ConfigurationToken from the marshalled request rather than writing an
        // empty element.
        this.configurationToken = value;
    }

}
