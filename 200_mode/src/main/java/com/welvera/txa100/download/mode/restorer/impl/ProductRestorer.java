/*
 * Restores cached product data through ProductManagerExposed. updateEntity parses the caching id
 * and calls updateProductLight. The create, delete and id-listing hooks only log an info message,
 * and the id list is always empty. restore uses restoreUpdatedEntities under "Products", as
 * CouplerRestorer does.
 */
package com.welvera.txa100.download.mode.restorer.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.caching.AbstractEntityRestorer;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductRestorer extends AbstractEntityRestorer {

	/** The slf4j logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ProductManagerExposed productManager;

	/**
	 * Constructor of the product restorer
	 *
	 * @param cachingManager
	 *            the caching manager to use
	 */
	public ProductRestorer(final CachingManager cachingManager, final ProductManagerExposed productManager) {
		super(cachingManager);
		this.productManager = productManager;
	}

	@Override
	protected void updateEntity(final Map<String, Object> productCached) {
		// A missing or non-numeric caching id throws NumberFormatException before the try block;
		// only ProductException is caught.
		final Long cachingId = Long.valueOf((String) productCached.get(CachingFilteringConstants.CACHING_ID.name()));
		try {
			this.productManager.updateProductLight(cachingId, productCached, true);
		} catch (ProductException exception) {
			// The failure is logged and not rethrown, so the caller sees no failure.
			this.logger.error("error while updating product {}", productCached.keySet().iterator().next(), exception);

		}

	}

	@Override
	protected void createEntity(final Map<String, Object> productCached) {
		this.loggerNotImplemented();

	}

	private void loggerNotImplemented() {
		this.logger.info("not implemented");
	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		this.loggerNotImplemented();
		return new ArrayList<>();
	}

	@Override
	protected void deleteEntity(final String entityId) {
		this.loggerNotImplemented();

	}

	public void restore() {
		restoreUpdatedEntities("Products");
	}

}
