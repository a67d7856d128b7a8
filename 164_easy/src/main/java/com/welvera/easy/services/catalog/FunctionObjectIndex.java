package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Object index of the individual datapoints of a channel.
 * 
 * <p>Java-Klasse für FunctionObjectIndex complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionObjectIndex", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "objectIndex"
})
public class FunctionObjectIndex {

    // Every element is read and written in the catalog namespace, so unqualified objectIndex
    // children of this type are not bound to this list.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected List<FunctionObjectIndex.ObjectIndex> objectIndex;

    /**
     * Gets the value of the objectIndex property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the objectIndex property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObjectIndex().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FunctionObjectIndex.ObjectIndex }
     * 
     * 
     */
    public List<FunctionObjectIndex.ObjectIndex> getObjectIndex() {
        // The list is created on first access, so callers never see null even when the XML held no
        // objectIndex element.
        if (objectIndex == null) {
            objectIndex = new ArrayList<FunctionObjectIndex.ObjectIndex>();
        }
        // The live field is returned, not a copy; adding to it changes what gets marshalled.
        return this.objectIndex;
    }


    /**
     * <p>Java-Klasse für anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class ObjectIndex {

        // The element's text content is the hex string itself, parsed to bytes by
        // HexBinaryAdapter.
        @XmlValue
        @XmlJavaTypeAdapter(HexBinaryAdapter.class)
        @XmlSchemaType(name = "hexBinary")
        protected byte[] value;
        // The attribute name is lowercase "ajs" here, while FunctionOfChannel binds uppercase
        // "AJS"; the two do not match each other.
        @XmlAttribute(name = "ajs")
        protected Integer ajs;

        /**
         * element value
         * 
         * @return
         *     possible object is
         *     byte[]
         */
        public byte[] getValue() {
            // The array is returned as stored, so changing its bytes changes this object.
            return value;
        }

        /**
         * Legt den Wert der value-Eigenschaft fest.
         * 
         * @param value
         *     allowed object is
         *     byte[]
         */
        public void setValue(byte[] value) {
            this.value = value;
        }

        /**
         * Ruft den Wert der ajs-Eigenschaft ab.
         * 
         * @return
         *     possible object is
         *     {@link Integer }
         *     
         */
        public Integer getAjs() {
            return ajs;
        }

        /**
         * Legt den Wert der ajs-Eigenschaft fest.
         * 
         * @param value
         *     allowed object is
         *     {@link Integer }
         *     
         */
        public void setAjs(Integer value) {
            this.ajs = value;
        }

    }

}
