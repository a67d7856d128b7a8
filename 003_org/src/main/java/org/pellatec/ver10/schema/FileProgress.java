package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
* <p>Java class for FileProgress complex type.
* 
* <p>The following schema fragment specifies the expected content contained within this class.
* 
* <pre>
* &lt;complexType name="FileProgress">
*   &lt;complexContent>
*     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
*       &lt;sequence>
*         &lt;element name="FileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
*         &lt;element name="Progress" type="{http://www.w3.org/2001/XMLSchema}float"/>
*         &lt;any/>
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
@XmlType(name = "FileProgress", namespace = "http://www.pellatec.org/ver10/schema", propOrder = {
        "fileName",
        "progress",
        "any"
})
public class FileProgress {

    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "FileName", required = true)
    protected String fileName;
    // Progress is a primitive float, so an absent element cannot be seen as null; it reads as 0.0,
    // the field default, and is always written on marshal.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Progress")
    protected float progress;
    // With lax set, unknown elements whose type is known to the JAXB context become typed objects,
    // and the rest stay as DOM elements; both kinds may appear in this list.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the fileName property.
     * 
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the progress property.
     * 
     */
    public float getProgress() {
        // A return of 0.0 cannot tell an explicit zero from a missing Progress element.
        return progress;
    }

    /**
     * Sets the value of the progress property.
     * 
     */
    public void setProgress(float value) {
        this.progress = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // The list is created on first access, so callers may add wildcard content directly
        // without a null check.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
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
