package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für MAMCCatalog complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MAMCCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "value"
})
public class MAMCCatalog {

    // type = Integer.class makes each repeated value element bind to one Integer in order, and
    // duplicates are kept.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = Integer.class)
    protected List<Integer> value;
    @XmlAttribute(name = "name")
    protected String name;
    // Named with a leading underscore because default is a Java keyword; the XML attribute is
    // still "default".
    @XmlAttribute(name = "default")
    protected Boolean _default;

    /**
     * Gets the
     * value of the value property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the value property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getValue() {
        // Created on first access, so a catalog with no value elements reports an empty list.
        if (value == null) {
            value = new ArrayList<Integer>();
        }
        return this.value;
    }

    /**
     * Ruft den Wert der name-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der default-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDefault() {
        // Returns the Boolean as stored, so an absent attribute gives null rather than false, and
        // unboxing it would throw.
        return _default;
    }

    /**
     * Legt den Wert der default-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDefault(Boolean value) {
        this._default = value;
    }

}
