package org.pellatec.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
* <p>Java class for EAPMethodConfiguration complex type.
* 
* <p>The following schema fragment specifies the expected content contained within this class.
* 
* <pre>
* &lt;complexType name="EAPMethodConfiguration">
*   &lt;complexContent>
*     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
*       &lt;sequence>
*         &lt;element name="TLSConfiguration" type="{http://www.pellatec.org/ver10/schema}TLSConfiguration" minOccurs="0"/>
*         &lt;element name="Password" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
*         &lt;element name="Extension" type="{http://www.pellatec.org/ver10/schema}EAPMethodExtension" minOccurs="0"/>
*       &lt;/sequence>
*       &lt;anyAttribute/>
*     &lt;/restriction>
*   &lt;/complexContent>
* &lt;/complexType>
* </pre>
* 
* 
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EAPMethodConfiguration", namespace = "http://www.pellatec.org/ver10/schema", propOrder = {
        "tlsConfiguration",
        "password",
        "extension"
})
public class EAPMethodConfiguration {

    // Each element field is optional in the schema, so any of these may be null after
    // unmarshalling when the element was absent; callers must check before use.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "TLSConfiguration")
    protected TLSConfiguration tlsConfiguration;
    // The password is held as a plain string and is written to XML as element text whenever it is
    // non-null, so clearing it means setting it to null.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Password")
    protected String password;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
    protected EapMethodExtension extension;
    // Attributes that match no typed property are kept here so they survive an unmarshal and
    // marshal round trip; the map starts empty and is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the tlsConfiguration property.
     * 
     */
    public TLSConfiguration getTLSConfiguration() {
        return tlsConfiguration;
    }

    /**
     * Sets the value of the tlsConfiguration property.
     * 
     */
    public void setTLSConfiguration(TLSConfiguration value) {
        this.tlsConfiguration = value;
    }

    /**
     * Gets the value of the password property.
     * 
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the extension property.
     * 
     */
    public EapMethodExtension getExtension() {
        return extension;
    }

    /**
     * Sets the value of the extension property.
     * 
     */
    public void setExtension(EapMethodExtension value) {
        // Passing null removes the Extension element from the marshalled output, since no default
        // value is applied.
        this.extension = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     * always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
