package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductsCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "product"
})
public class ProductsCatalog {

    // This element is required, yet an empty document still yields an empty list from the getter
    // rather than null.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<ProductCatalog> product;

    /**
     * Gets the value of the product property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the product property.</p>
     *
     * <p>
     * For example, to add a new item, do as follows:</p>
     * <pre>
     * getProduct().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ProductCatalog }</p>
     *
     *
     */
    public List<ProductCatalog> getProduct() {
        // The list is created on first access, so callers can add to it without a null check.
        if (product == null) {
            product = new ArrayList<ProductCatalog>();
        }
        return this.product;
    }

}
