/*
 * Tracks newly detected products, which can be looked up or tested by channel id, removed by
 * product id, or cleared.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.product.model.Product;

public interface RecentlyDetectedProductService {
  void clear();
  void addIfNewProduct(Product newProduct);
  void remove(Long detectedProductId);
  Long getNewlyDetectedProductIdByChannelId(Long channelId);
  boolean isNewProduct(Long channelId);
  boolean isEmpty();
}
