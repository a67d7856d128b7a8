package com.welvera.knxng.domovea.mapping.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}DomoveaMapping" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "domoveaMapping"
})
@XmlRootElement(name = "DomoveaCatalog")
public class DomoveaCatalog {

    // Each DomoveaMapping child is bound to this list in document order, and the schema expects at
    // least one.
    @XmlElement(name = "DomoveaMapping", required = true)
    protected List<DomoveaMapping> domoveaMapping;
    // Required in the schema, but nothing in this class checks it, so a catalog built in code can
    // carry a null version.
    @XmlAttribute(name = "version", required = true)
    protected String version;

    /**
     * Gets the value of the domoveaMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domoveaMapping property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDomoveaMapping().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomoveaMapping }
     * 
     * 
     */
    public List<DomoveaMapping> getDomoveaMapping() {
        // Created on first access so callers can add items without a setter; after unmarshalling
        // an XML with no children the field stays null until this getter runs.
        if (domoveaMapping == null) {
            domoveaMapping = new ArrayList<DomoveaMapping>();
        }
        // This is the live list, not a copy, so changes made through it are written out on
        // marshal.
        return this.domoveaMapping;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
