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
 *          &lt;element name="MetaDataProperty" type="{}metaDataPropertyType" maxOccurs="unbounded"/>
 *      &lt;/sequence>
 *  &lt;/complexType>
 * </pre>
 * Namespace : no namespace
 * Java java
 *      <complexType name="">
 *          <complexContent>
 *              <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                  <sequence>
 *                      <element name="MetaDataProperty" type="{}metaDataPropertyType" maxOccurs="unbounded"/>
 *                  </sequence>
 *              </restriction>
 *          </complexContent>
 *      </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "metaDataProperty"
})
public class MetadataProperties {

    // Required and unbounded; an empty list produces no elements at all.
    @XmlElement(name = "MetaDataProperty", required = true)
    protected List<MetaDataProperty> metaDataProperty;

    /**
     * Gets the value of the metaDataProperty property. <p/> <p/> This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metaDataProperty property. <p/> For example, to add a new item,
     * do as follows:
     * <pre>
     *    getMetaDataProperty().add(newItem);
     * </pre> <p/> Objects of the following type(s) are allowed in the list {@link MetaDataProperty }
     */
    public List<MetaDataProperty> getMetaDataProperty() {
        // Created lazily so callers can add entries without a null check.
        if (metaDataProperty == null) {
            metaDataProperty = new ArrayList<MetaDataProperty>();
        }
        // Live reference, so changes made to it are written when the object is marshalled.
        return this.metaDataProperty;
    }

}
