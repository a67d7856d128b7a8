/*
 * Forces a product's profile to FEC. Each constructor first delegates to the matching ProductImpl
 * constructor and then sets the profile, so FEC replaces whatever profile the superclass
 * constructor left, including in the Product-based constructor.
 */
package com.welvera.easy.product.model;

public final class FecProduct extends ProductImpl {

    /** serialVersionUID */
    private static final long serialVersionUID = -6227625327346169131L;

    /**
     * constructor
     */
    public FecProduct() {
        super();
        this.setProfile(ProductProfile.FEC);
    }

    /**
     * Constructor
     * 
     * @param product
     */
    public FecProduct(Product product) {
        super(product);
        this.setProfile(ProductProfile.FEC);
    }

    /**
     * Constructor
     * 
     * @param serialNumber
     * @param media
     */
    public FecProduct(SerialNumber serialNumber, MediaType media) {
        super(serialNumber, media);
        this.setProfile(ProductProfile.FEC);
    }

}
