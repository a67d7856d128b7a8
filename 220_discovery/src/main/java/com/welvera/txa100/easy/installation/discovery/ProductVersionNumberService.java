/*
 * Declares a single operation that reads one product's version.
 */
package com.welvera.txa100.easy.installation.discovery;

import com.welvera.easy.product.model.Product;

public interface ProductVersionNumberService {


    void readVersion(Product product);

}
