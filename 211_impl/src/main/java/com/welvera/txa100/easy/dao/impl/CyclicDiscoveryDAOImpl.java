/*
 * Loads the cyclic discovery settings from the "CyclicDiscovery" entry of the persistence service
 * at activation and on restore, and keeps them in one cached configuration object. The setters
 * change that cached object and then write it back through update, which logs and rethrows
 * persistence failures. find does not throw on a persistence error and falls back to a
 * default-constructed configuration.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.installation.model.CyclicDiscoveryConfiguration;
import com.welvera.txa100.easy.dao.CyclicDiscoveryDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ CyclicDiscoveryDAO.class, Restorable.class })
@SuppressWarnings("deprecation")
public class CyclicDiscoveryDAOImpl implements CyclicDiscoveryDAO, Restorable {

	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private PersistenceService knxngPersistenceService;

	private CyclicDiscoveryConfiguration cyclicConfig;

	public CyclicDiscoveryConfiguration getCyclicConfig() {
		return cyclicConfig;
	}

	@Activate
	protected void activate() {
		// Loaded at activation so getCyclicConfig and the setters have an object to work on.
		cyclicConfig = find();
	}

	public void restore() {
		// Replaces the cached object with a fresh read, dropping any in-memory changes that were
		// not saved.
		cyclicConfig = find();
	}

	public CyclicDiscoveryConfiguration find() {
		final CyclicDiscoveryConfiguration cfg = new CyclicDiscoveryConfiguration();
		try {
			final Map<String, Map<String, Object>> properties = knxngPersistenceService.getEntity(
					"PlatformConfiguration",
					"CyclicDiscovery");
			// A missing entity or a missing key leaves cfg at its default values instead of
			// returning null.
			if (properties != null && properties
					.containsKey("CyclicDiscovery")) {
				final Map<String, Object> cyclicDiscoveryMap = properties
						.get("CyclicDiscovery");
				cfg.fromMap(cyclicDiscoveryMap);
			}

		} catch (final PersistenceException e) {
			// Logged only at debug level; the caller still gets the default configuration.
			logger.debug("CyclicDiscoveryDAO: impossible to get configuration for cyclic discovery.", e);
		}
		return cfg;
	}

	public void update(CyclicDiscoveryConfiguration cyclicConfig) throws PersistenceException {

		try {
			knxngPersistenceService.addOrUpdateEntity(cyclicConfig);
		} catch (PersistenceException e) {
			String message = "CyclicDiscoveryDAO: An error occured while trying to update cyclic discovery configuration.";
			logger.error(message, e);
			// Wraps the original exception with a fixed message while keeping it as the cause.
			throw new PersistenceException(message, e);
		}
	}

	public void updateDiscoveryPeriod(Long cyclicDiscoveryPeriod) throws PersistenceException {
		// The cached object changes before persisting, so if update throws, the new period stays
		// in memory while the store keeps the old one.
		cyclicConfig.setCyclicDiscoveryPeriod(cyclicDiscoveryPeriod);
		update(cyclicConfig);
	}

	public void enableCyclicDiscovery(boolean cyclicDiscoveryEnabled) throws PersistenceException {
		// Same order as updateDiscoveryPeriod: memory first, then persistence.
		cyclicConfig.setEnableCyclicDiscovery(cyclicDiscoveryEnabled);
		update(cyclicConfig);
	}

	protected void bindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
		this.knxngPersistenceService = knxngPersistenceService;
	}

	protected void unbindKnxngPersistenceService(PersistenceService service) {
		// The identity check releases only the instance that is currently bound.
		if (this.knxngPersistenceService == service) {
			this.knxngPersistenceService = null;
		}
	}

}
