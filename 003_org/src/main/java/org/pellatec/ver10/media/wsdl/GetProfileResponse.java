package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.Profile;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Profile"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "profile" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetProfileResponse")
public class GetProfileResponse {

    // Profile is required in the schema, but the field stays null until set or unmarshalled, and a
    // null value is marshalled without a Profile element.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Profile", required = true)
    protected Profile profile;

    /**
     * Gets the value of the profile property.
     *
     * @return possible object is {@link Profile }
     *
     */
    public Profile getProfile() {
        // Returns null when no Profile element was present, so callers must check before use.
        return profile;
    }

    /**
     * Sets the value of the profile property.
     *
     * @param value
     *            allowed object is {@link Profile }
     *
     */
    public void setProfile(Profile value) {
        // Stores the given reference without copying it, so later changes to the passed Profile
        // object show up in this response.
        this.profile = value;
    }

}
