/*
 * Builds Product objects from three sources: a discovered product, a persisted property map, or a
 * raw 24-byte discovery blob. The map and blob paths both pick FecProduct when the profile is FEC
 * and SecProduct otherwise, then fill the chosen object. Failures are logged, and the method
 * returns null instead of throwing.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.FecProduct;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductImpl;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.factory.ProductFactory;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the factory to create a product from a BLOB received from the TX
 *
 */
public class ProductFactoryImpl implements ProductFactory {

    private static Logger logger = LoggerFactory.getLogger(ProductFactoryImpl.class);

    /**
     * Only the serial number is carried over, and the media is fixed to TP. The blob path sets RF
     * instead.
     */
    public Product create(DiscoveredProduct discoveredProduct) {

        Product product = new ProductImpl(discoveredProduct.getSerialNumber(),
                MediaType.TP);

        return product;
    }

    /**
     * instantiate a product from a set a properties
     *
     * @param id         id
     * @param properties a map of properties
     * @return the created product
     */
    public Product create(long id, Map<String, Object> properties) {
        Product product = null;

        if (properties == null) {
            logger.error("ProductFactory create : Try to instantiate a product with no properties");
            return null;
        }

        // The cast throws ClassCastException if the stored value is not a String. The enum check
        // guards valueOf, which throws for a name that is not a ProductProfile constant.
        String productProfileAsString = (String) properties.get("ProductProfile");
        if(!EnumUtils.isInEnum(ProductProfile.class,productProfileAsString)){
            logger.error("ProductFactory create : Try to instantiate a product with no properties");
            return null;
        }

        ProductProfile productProfile = ProductProfile.valueOf(productProfileAsString);

        // Any profile other than FEC, however many there are, falls through to SecProduct.
        if (ProductProfile.FEC.equals(productProfile)) {
            product = new FecProduct();
        } else {
            product = new SecProduct();
        }

        // The id is set before fromMap runs, so a failed load never leaves a product with this id
        // in use, because null is returned instead.
        product.setId(id);

        try {
            product.fromMap(properties);
        } catch (PersistenceException e) {
            logger.error("ProductFactory create: Impossible to create the product, bacause one or more properties are invalid", e);
            return null;
        }
        return product;
    }

    /**
     * create a product with the blob received from the discover process
     *
     * @param blob the blob received from TX-A100
     * @return null or the created product
     */
    public Product create(byte[] blob) {

        ProductImpl product = null;

        // Any other length, or null, skips parsing and returns null.
        if (blob != null && blob.length == 24) {
            byte[] dd2Bytes = new byte[14];
            // Layout: bytes 0–1 address, 2–7 serial, 10–23 DD2. Bytes 8–9 are not read.
            System.arraycopy(blob, 10, dd2Bytes, 0, 14);

            DD2 dd2 = new DD2(dd2Bytes);

            // A null profile from DD2 also yields SecProduct, since FEC.equals(null) is false.
            if (ProductProfile.FEC.equals(dd2.getProfile())) {
                product = new FecProduct();
            } else {
                product = new SecProduct();
            }

            product.setDD2(dd2);

            product.setMedia(MediaType.RF);

            // copyOfRange takes bytes 0 and 1, excluding index 2.
            product.setIndividualAddress(new IndividualAddress(Arrays.copyOfRange(blob, 0, 2)));

            byte[] sn = new byte[6];
            System.arraycopy(blob, 2, sn, 0, 6);
            product.setSerialNumber(new SerialNumber(sn));

        }
        return product;
    }
}
