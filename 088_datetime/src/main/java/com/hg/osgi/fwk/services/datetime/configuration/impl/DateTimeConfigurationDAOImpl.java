/*
 * Reads and writes the date-time configuration entity through a bound persistence service, turning
 * persistence failures into log messages rather than exceptions. A read starts from a fresh entity
 * and fills it only when the stored map has a "DateTimeConfiguration" entry, so callers get a
 * default entity when nothing is stored or the read fails.
 */
package com.hg.osgi.fwk.services.datetime.configuration.impl;

import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.datetime.configuration.DateTimeConfigurationDAO;
import com.hg.osgi.fwk.services.datetime.configuration.entity.DateTimeConfiguration;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class DateTimeConfigurationDAOImpl implements DateTimeConfigurationDAO {

    /**
     * SLF4J Logger
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private PersistenceService knxngPersistenceService;

    @Override
    public DateTimeConfiguration getSystemConfiguration() {
        // The fresh entity supplies both the lookup keys and the fallback result.
        DateTimeConfiguration cfg = new DateTimeConfiguration();
        try {
            Map<String, Map<String, Object>> properties = knxngPersistenceService.getEntity(cfg.getConfigurable(),
                            cfg.getNodeName());
            // A null result or a map without that key leaves the entity with its constructor
            // defaults.
            if (properties != null && properties.containsKey("DateTimeConfiguration")) {
                cfg.fromMap(properties.get("DateTimeConfiguration"));
            }
        } catch (PersistenceException e) {
            // Logged at debug level only; the caller still receives the default entity.
            logger.debug(
                            "DateTimeConfigurationDAO: impossible to get configuration for DateTime configuration.", e);
        }

        return cfg;
    }

    @Override
    public void updateConfiguration(DateTimeConfiguration cfg) {
        try {
            knxngPersistenceService.addOrUpdateEntity(cfg);
        } catch (PersistenceException e) {
            // The exception is logged and not rethrown, so the method returns normally whether or
            // not the write succeeded.
            logger.error("SystemConfigurationDAOService: An error occured while trying to update system configuration.", e);
        }
    }

    /**
     * Bind knxngPersistenceService.
     *
     * @param knxngPersistenceService
     *               the knxngPersistenceService to bind.
     */
    protected void bindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
        this.knxngPersistenceService = knxngPersistenceService;
    }

    /**
     * Unbind knxngPersistenceService.
     *
     * @param knxngPersistenceService
     *               the knxngPersistenceService to unbind.
     */
    protected void unbindKnxngPersistenceService(PersistenceService knxngPersistenceService) {
        // Clears the reference only when the departing service is the bound one, so an unbind
        // arriving after a rebind keeps the newer service.
        if (this.knxngPersistenceService == knxngPersistenceService) {
            this.knxngPersistenceService = null;
        }
    }
}
