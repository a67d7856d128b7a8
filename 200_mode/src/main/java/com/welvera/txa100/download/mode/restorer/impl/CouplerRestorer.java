/*
 * Restores cached coupler configuration through KnxCouplerDAO. Only updateEntity acts, passing the
 * whole cached map to setConfiguration. The create, delete and id-listing hooks log a fixed info
 * message, and the id list is always empty. restore calls restoreUpdatedEntities under "RfCoupler"
 * rather than restoreEntities.
 */
package com.welvera.txa100.download.mode.restorer.impl;

import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.hg.osgi.fwk.services.caching.AbstractEntityRestorer;
import com.hg.osgi.fwk.services.caching.CachingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouplerRestorer extends AbstractEntityRestorer {

	/** The slf4j logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The constants <code>NOT_IMPLEMENTED</code>. */
	private static final String NOT_IMPLEMENTED = "not implemented";

	private KnxCouplerDAO couplerDAO;

	/**
	 * Constructor of the coupler restorer
	 *
	 * @param cachingManager
	 *            the caching manager to use
	 */
	public CouplerRestorer(final CachingManager cachingManager, final KnxCouplerDAO couplerDAO) {
		super(cachingManager);
		this.couplerDAO = couplerDAO;
	}

	@Override
	protected void updateEntity(final Map<String, Object> configurationCached) {
		// The map is passed on as is, with no caching-id parsing.
		this.couplerDAO.setConfiguration(configurationCached);

	}

	@Override
	protected void createEntity(final Map<String, Object> configurationCached) {
		this.logger.info(NOT_IMPLEMENTED);
	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		this.logger.info(NOT_IMPLEMENTED);
		return new ArrayList<>();
	}

	@Override
	protected void deleteEntity(final String configurationCached) {
		this.logger.info(NOT_IMPLEMENTED);

	}

	public void restore() {
		restoreUpdatedEntities("RfCoupler");
	}

}
