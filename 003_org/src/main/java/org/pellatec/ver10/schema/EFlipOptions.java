package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
* <p>Java class for EFlipOptions complex type.
* 
* <p>The following schema fragment specifies the expected content contained within this class.
* 
* <pre>
* &lt;complexType name="EFlipOptions">
*   &lt;complexContent>
*     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
*       &lt;sequence>
*         &lt;element name="Mode" type="{http://www.pellatec.org/ver10/schema}EFlipMode" maxOccurs="unbounded" minOccurs="0"/>
*         &lt;element name="Extension" type="{http://www.pellatec.org/ver10/schema}EFlipOptionsExtension" minOccurs="0"/>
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
@XmlType(name = "EFlipOptions", namespace = "http://www.pellatec.org/ver10/schema", propOrder = {
        "mode",
        "extension"
})
public class EFlipOptions {

    // The list is created lazily, so it stays null until first read or until unmarshalling finds a
    // Mode element; a null list and an empty list both marshal with no Mode elements.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Mode")
    @XmlSchemaType(name = "string")
    protected List<EFlipMode> mode;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
    protected EFlipOptionsExtension extension;
    // Unknown attributes land here rather than being dropped; the field is final in practice
    // because no setter replaces it.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the mode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EFlipMode }
     * 
     * 
     */
    public List<EFlipMode> getMode() {
        // Creating the list on first access means callers never see null and can add items
        // directly; a list set to null by unmarshalling absent elements is replaced here.
        if (mode == null) {
            mode = new ArrayList<EFlipMode>();
        }
        return this.mode;
    }

    /**
     * Gets the value of the extension property.
     * 
     */
    public EFlipOptionsExtension getExtension() {
        return extension;
    }

    /**
     * Sets the value of the extension property.
     * 
     */
    public void setExtension(EFlipOptionsExtension value) {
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
