/*
 * Replaces one product with another, both given by Long id, and signals failure with
 * ProductException.
 */
package com.welvera.txa100.easy.installation.replacer;

import com.welvera.easy.product.exception.ProductException;

public interface ProductReplacer {

    void replace(Long oldProductId, Long newProductId) throws ProductException;

}
