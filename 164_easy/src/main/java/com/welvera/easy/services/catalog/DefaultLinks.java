package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DefaultLinks complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DefaultLinks", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {"link"})
public class DefaultLinks {

    // The list stays null until getLink() is called or the XML holds Link elements. Read it
    // through the getter, never the field directly.
    @XmlElement(name = "Link", namespace = "http://www.welvera.com/knxng/catalog")
    protected List<DefaultLinks.Link> link;
    // This is a boxed Integer, so null means the function attribute is absent, and getFunction()
    // can return null.
    @XmlAttribute(name = "function")
    protected Integer function;

    /**
     * Gets the value of the link property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the link property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLink().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DefaultLinks.Link }
     * 
     * 
     */
    public List<DefaultLinks.Link> getLink() {
        if (link == null) {
            link = new ArrayList<DefaultLinks.Link>();
        }
        return this.link;
    }

    /**
     * Gets the value of the function property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getFunction() {
        return function;
    }

    /**
     * Sets the value of the function property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setFunction(Integer value) {
        this.function = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"datapoint", "addresses"})
    public static class Link {

        // This is a primitive int, so a Link without a Datapoint element reads as 0.
        @XmlElement(name = "Datapoint", namespace = "http://www.welvera.com/knxng/catalog")
        protected int datapoint;
        // The element is marked required in the schema, but JAXB does not enforce that when
        // reading, so getAddresses() may still return null for incomplete XML.
        @XmlElement(name = "Addresses", namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected Addresses addresses;

        /**
         * Gets the value of the datapoint property.
         * 
         */
        public int getDatapoint() {
            return datapoint;
        }

        /**
         * Sets the value of the datapoint property.
         * 
         */
        public void setDatapoint(int value) {
            this.datapoint = value;
        }

        /**
         * Gets the value of the addresses property.
         * 
         * @return
         *     possible object is
         *     {@link Addresses }
         *     
         */
        public Addresses getAddresses() {
            return addresses;
        }

        /**
         * Sets the value of the addresses property.
         * 
         * @param value
         *     allowed object is
         *     {@link Addresses }
         *     
         */
        public void setAddresses(Addresses value) {
            this.addresses = value;
        }

    }

}
