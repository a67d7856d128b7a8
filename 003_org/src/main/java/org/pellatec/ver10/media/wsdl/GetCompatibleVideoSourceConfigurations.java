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
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetCompatibleVideoSourceConfigurations")
public class GetCompatibleVideoSourceConfigurations {

    // Marked required in the schema, yet a null value is still accepted by the setter and then
    // marshalled as a request with ProfileToken missing from the sequence.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ProfileToken", required = true)
    protected String profileToken;

    /**
     * Gets the value of the profileToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProfileToken() {
        // Returns null until a value is set or unmarshalled, because the field starts unassigned
        // and is given no default.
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
        // Stores the given reference without validation; null or empty tokens are accepted
        // unchanged here and will appear as such in the marshalled request.
        this.profileToken = value;
    }

}
