package com.welvera.knxng.domovea.mapping.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p/>
 * Namespace : no namespace
 * Java type : <p>Java class for anonymous complex type.
 * <p/>
 * <p/>
 * <pre>
 *  &lt;complexType>
 *      &lt;sequence>
 *          &lt;element name="GroupAddress" type="{}GroupAddressType" maxOccurs="unbounded"/>
 *      &lt;/sequence>
 *  &lt;/complexType>
 * </pre>
 * Namespace : no namespace
 * Java java
 *      <complexType name="">
 *          <complexContent>
 *              <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                  <sequence>
 *                      <element name="GroupAddress" type="{}GroupAddressType" maxOccurs="unbounded"/>
 *                  </sequence>
 *              </restriction>
 *          </complexContent>
 *      </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "groupAddress"
})
public class GroupAddresses {

    // The schema requires at least one GroupAddress, but an empty list still marshals as nothing.
    // Callers must add at least one entry to produce valid output.
    @XmlElement(name = "GroupAddress", required = true)
    protected List<GroupAddress> groupAddress;

    /**
     * Gets the value of the groupAddress property. <p/> <p/> This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupAddress property. <p/> For example, to add a new item,
     * do as follows:
     * <pre>
     *    getGroupAddress().add(newItem);
     * </pre> <p/> Objects of the following type(s) are allowed in the list {@link GroupAddress }
     */
    public List<GroupAddress> getGroupAddress() {
        // Created lazily, so a missing element reads back as an empty list, not null.
        if (groupAddress == null) {
            groupAddress = new ArrayList<GroupAddress>();
        }
        // There is no setter because changes are made through the returned list.
        return this.groupAddress;
    }

}
