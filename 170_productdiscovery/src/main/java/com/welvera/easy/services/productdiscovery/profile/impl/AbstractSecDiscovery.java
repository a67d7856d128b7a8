package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.product.model.ProductProfile;

/**
 * Base discovery for SEC profile products.
 */
public abstract class AbstractSecDiscovery extends AbstractProfileDiscovery {

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery#getproductProfile()
     */
    @Override
    public ProductProfile getproductProfile() {
        // Every SEC subclass reports this profile and only has to supply its media type.
        return ProductProfile.SEC;
    }

}
