/*
 * Holds the pair of product ids passed to duplicate and replace in ProductsRestService, one marked
 * as source and one as target. Both travel under lowercase wire names and are boxed Longs, so
 * either is null when a payload omits it.
 */
package com.welvera.txa100.easy.product.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class ProductsDuplicateDTO implements Serializable {

    @SerializedName("productsourceid")
    @XmlElement(name = "productsourceid")
    private Long productSourceId;
    @SerializedName("producttargetid")
    @XmlElement(name = "producttargetid")
    private Long productTargetId;

    /**
     * @return the productSourceId
     */
    public Long getProductSourceId() {
        return productSourceId;
    }

    /**
     * @param productSourceId the productSourceId to set
     */
    public void setProductSourceId(Long productSourceId) {
        this.productSourceId = productSourceId;
    }

    /**
     * @return the productTargetId
     */
    public Long getProductTargetId() {
        return productTargetId;
    }

    /**
     * @param productTargetId the productTargetId to set
     */
    public void setProductTargetId(Long productTargetId) {
        this.productTargetId = productTargetId;
    }
}
