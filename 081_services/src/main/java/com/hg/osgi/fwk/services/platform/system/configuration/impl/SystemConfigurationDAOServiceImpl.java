/*
 * Stores and reads the system configuration through the injected persistence service as a
 * declarative-services component. Each read builds a fresh SystemConfiguration and overlays
 * whatever persistence holds under the SystemConfiguration key, keeping the defaults if the read
 * fails. An update instead changes the instance loaded at activation and writes that whole
 * instance back, so activation must run before any update.
 */
package com.hg.osgi.fwk.services.platform.system.configuration.impl;

import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.platform.system.configuration.SystemConfigurationDAOService;
import com.hg.osgi.fwk.services.platform.system.configuration.entity.SystemConfiguration;
import com.hg.osgi.fwk.services.platform.system.configuration.exception.SystemConfigurationException;
import com.hg.osgi.fwk.services.platform.system.configuration.exception.SystemConfigurationExceptionCode;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class SystemConfigurationDAOServiceImpl implements SystemConfigurationDAOService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	@Reference
	private PersistenceService knxngPersistenceService;

	/**
	 * Loaded once in activate; this is the object that updateSystemConfiguration changes and
	 * persists, while the getters do not read it.
	 */
	private SystemConfiguration systemConfiguration;

	/*
	 * **********************************************************************
	 * Service Lifecycle
	 * **********************************************************************
	 */

	@Activate
	public void activate() {
		// Get the system configuration from the persistence if it exists
		systemConfiguration = getSystemConfigurationFromPersistence();
	}

	/**
	 * Re-reads persistence on every call instead of returning the cached field.
	 */
	public SystemConfiguration getSystemConfiguration() throws SystemConfigurationException {
		return getSystemConfigurationFromPersistence();
	}
	
	@Override
	public String getDefaultHostname() throws SystemConfigurationException {
		SystemConfiguration cfg = getSystemConfigurationFromPersistence();
		// cfg is never null here, because the read always returns an object: the default one when
		// nothing is stored or the read fails.
		return cfg.getDefaultHostname();
	}

	@Override
	public SystemConfiguration updateSystemConfiguration(SystemConfiguration cfg) throws SystemConfigurationException {
		// Update items
		systemConfiguration.setDefaultHostname(cfg.getDefaultHostname());
		// Update properties in persistence
		updateSystemConfigurationPropertiesInPersistence();
		return systemConfiguration;
	}

	/**
	 * update the system configuration properties in the persistence
	 * 
	 * @throws SystemConfigurationException
	 */
	private void updateSystemConfigurationPropertiesInPersistence() throws SystemConfigurationException {
		try {
			// A PersistenceException is logged and rethrown as a SystemConfigurationException with
			// the BAD_REQUEST code.
			knxngPersistenceService.addOrUpdateEntity(systemConfiguration);
		} catch (PersistenceException e) {
			logger.error(
					"SystemConfigurationDAOService: An error occured while trying to update system configuration.", e);
			throw new SystemConfigurationException(
					"SystemConfigurationDAOService: An error occured while trying to update system configuration.", e,
					SystemConfigurationExceptionCode.BAD_REQUEST);
		}
	}

	/**
	 * get the system configuration from the persistence
	 */
	private SystemConfiguration getSystemConfigurationFromPersistence() {
		// Start from a default configuration
		SystemConfiguration cfg = new SystemConfiguration();
		// Try to get the stored system configuration
		try {
			Map<String, Map<String, Object>> properties = knxngPersistenceService.getEntity(cfg.getConfigurable(),
					cfg.getNodeName());
			// A missing entity, or a map without the SystemConfiguration key, leaves the defaults
			// from the constructor untouched.
			if (properties != null && properties.containsKey("SystemConfiguration")) {
				Map<String, Object> propMgmt = properties.get("SystemConfiguration");
				cfg.fromMap(propMgmt);
			}
		} catch (PersistenceException e) {
			// Logged only at debug level and swallowed, so callers get the default configuration
			// and cannot tell a failed read from an empty store.
			logger.debug("SystemConfigurationDAOService: impossible to get configuration for system configuration.", e);
		}

		return cfg;
	}

	/*
	 * **********************************************************************
	 * Dependencies binding
	 * **********************************************************************
	 */

	protected void bindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
		this.knxngPersistenceService = knxngPersistenceService;
	}

	protected void unbindKnxngPersistenceService(PersistenceService service) {
		// Clears the reference only when the service being unbound is the one currently held, so
		// unbinding a replaced service leaves the newer one in place.
		if (this.knxngPersistenceService == service) {
			this.knxngPersistenceService = null;
		}
	}

}
