package com.welvera.knxng.domovea.mapping.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element ref="{}DomoveaDevice" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "domoveaDevice"
})
public class DomoveaDevices {

    // Holds every DomoveaDevice child in document order, and the schema asks for at least one.
    @XmlElement(name = "DomoveaDevice", required = true)
    protected List<DomoveaDevice> domoveaDevice;

    /**
     * Gets the value of the domoveaDevice property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domoveaDevice property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDomoveaDevice().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomoveaDevice }
     * 
     * 
     */
    public List<DomoveaDevice> getDomoveaDevice() {
        // Created lazily, so an empty result can mean either that no elements were read or that
        // none have been added yet.
        if (domoveaDevice == null) {
            domoveaDevice = new ArrayList<DomoveaDevice>();
        }
        // Returned live, so callers share and change the stored list.
        return this.domoveaDevice;
    }

}
