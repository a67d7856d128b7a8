/*
 * Turns persisted product entries into Product objects through the product factory, and gives the
 * name under which products are stored, for the caching configuration base. The entry key is
 * parsed as the product id and the value is the property map. This happens both when all products
 * are listed and when one product is cached just before it is changed. The base class uses the
 * listing to rebuild the id list it checks in batch mode.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.configuration.ProductConfiguration;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Implementation of {@link ProductConfiguration}
 *
 */
public class ProductConfigurationImpl extends AbstractConfigurationWithCaching<Product>
		implements ProductConfiguration {

	private EasyFactory easyFactory;

	public ProductConfigurationImpl(final PersistenceService configTreePersistenceService,
			final CachingManager cachingManager, final RequestProcessingMode requestProcessingMode,
			final EasyFactory easyFactory) {
		super(configTreePersistenceService, cachingManager, requestProcessingMode);
		// The base constructor has already loaded the stored id list, using only the caching
		// manager.
		this.easyFactory = easyFactory;
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getAllEntities()
	 */
	@Override
	public List<Product> getAllEntities() {
		final List<Product> products = new ArrayList<Product>();
		final Map<String, Map<String, Object>> allProperties = this.configTreePersistenceService
				.getAllEntities(this.getConfigurable());
		// Keys are parsed with Long.valueOf: "42" gives 42L, and a non-numeric key throws
		// NumberFormatException out of the method.
		for (final Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
			final Product product = this.easyFactory.getProductFactory().create(
					Long.valueOf(entry.getKey()), entry.getValue());
			// Entries for which the product factory returns null are dropped from the result.
			if (product != null) {
				products.add(product);
			}
		}
		return products;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#cacheEntity(java
	 * .util.Map.Entry)
	 */
	@Override
	protected void cacheEntity(final Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException {
		// A null entry is ignored here; the base class passes only the first entry of a non-empty
		// map.
		if (entityMapEntry != null) {
			this.cachingManager.add(this.easyFactory.getProductFactory().create(
					Long.valueOf(entityMapEntry.getKey()), entityMapEntry.getValue()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getConfigurable
	 * ()
	 */
	@Override
	protected String getConfigurable() {
		// Persistence key for products and the caching item type of their id list.
		return "Products";
	}

}
