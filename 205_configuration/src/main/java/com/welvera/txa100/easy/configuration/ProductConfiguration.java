/*
 * Reads all products and updates one property of a configurable entry identified by id, alongside
 * the inherited id-caching hooks.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.easy.product.model.Product;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;

import java.util.List;

public interface ProductConfiguration extends ConfigurationWithCaching<Product> {

    List<Product> getAll();

    void updateProperty(String configurable, Long id, String propertyName, Object value) throws ConfigurationException;
}
