package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.product.model.Product;

/**
 * Creates {@link Channel}s for products.
 */
public interface ProductChannelsCreator {

    /**
     * Creates {@link Channel}s for this Product synchronously
     */
    void createChannelsSynchronously(Product product, RelearningProgressInfo relearningProgressInfo);

    /**
     * Creates {@link Channel}s for {@link Product}s asynchronously
     */
    void createChannelsAsynchronously(Product product);
}
