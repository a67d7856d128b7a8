package com.welvera.easy.product.model;

import java.util.Map;

/**
 * Adds catalog and display details to the persisted product fields.
 */
public interface Product extends MappableProduct {

    /**
     * Get the DD2 product catalog reference.
     * 
     * @return ProductCatalogReference
     */
    ProductCatalogReference getDD2ProductCatalogReference();

    /**
     * Get the params of the product as a map.
     * 
     * @param isScb
     * @return the params of the product
     */
    Map<String, Object> getParamsFromProduct(boolean isScb);

    /**
     * Get the commercialReference
     * 
     * @return the commercialReference
     */
    String getCommercialReference();

    /**
     * Set the commercialReference
     * 
     * @param commercialReference commercial reference of devices
     */
    void setCommercialReference(String commercialReference);

    /**
     * @return shortReadOnly name
     */
    String getShortReadonlyName();

    /**
     * @return the displayed name of product
     */
    String getDiplayedName();
}
