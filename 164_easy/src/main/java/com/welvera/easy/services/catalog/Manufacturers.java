package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Manufacturers complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Manufacturers", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "manufacturer"
})
public class Manufacturers {

    // Each manufacturer element is added in document order; duplicate entries are kept as they
    // are.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<Manufacturer> manufacturer;

    /**
     * Gets the value of the manufacturer property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the manufacturer property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getManufacturer().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Manufacturer }
     * 
     * 
     */
    public List<Manufacturer> getManufacturer() {
        // Lazily created so the list is never null, even when the element is empty.
        if (manufacturer == null) {
            manufacturer = new ArrayList<Manufacturer>();
        }
        return this.manufacturer;
    }

}
