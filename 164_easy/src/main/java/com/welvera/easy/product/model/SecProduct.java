/*
 * Sets the SEC profile on a product. Every constructor delegates to ProductImpl and then assigns
 * SEC last, so the profile is SEC whatever the superclass constructors did.
 */
package com.welvera.easy.product.model;

/**
 * Product for the SEC profile
 */
public class SecProduct extends ProductImpl {

    public SecProduct() {
        super();
        profile = ProductProfile.SEC;
    }

    public SecProduct(Product abstractProduct) {
        super(abstractProduct);
        profile = ProductProfile.SEC;
    }

    public SecProduct(SerialNumber serialNumber, MediaType media) {
        super(serialNumber, media);
        profile = ProductProfile.SEC;
    }
}
