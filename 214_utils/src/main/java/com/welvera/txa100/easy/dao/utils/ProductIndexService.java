/*
 * Hands out and releases product indexes per commercial reference, and can be cleared or rebuilt
 * from existing products using a catalog service.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;

import java.util.Collection;

public interface ProductIndexService {
  void clear();
  void initializeWithProducts(Collection<Product> products, CatalogService catalogService);
  void removeIndex(Integer index, String commercialReference);
  Integer generateIndex(String commercialReference);
}
