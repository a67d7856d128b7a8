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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}ProfileToken"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "profileToken" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetProfile")
public class GetProfile {

    // Required in the schema, but nothing enforces it; a null token is accepted and omits
    // ProfileToken from the marshalled request.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ProfileToken", required = true)
    protected String profileToken;

    /**
     * Gets the value of the profileToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProfileToken() {
        // Returns null until a value is set or unmarshalled, because the field has no default.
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
        // Stores the given reference without any validation; null or empty tokens pass through
        // unchanged.
        this.profileToken = value;
    }

}
