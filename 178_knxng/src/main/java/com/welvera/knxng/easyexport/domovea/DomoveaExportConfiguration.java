package com.welvera.knxng.easyexport.domovea;

import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Export configuration class. Separates configuration from export
 * implementation
 */
public class DomoveaExportConfiguration {

    /**
     * The logger.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Persistence service to use to store and retrieve data to and from config
     * file used
     */
    private PersistenceService persistenceService;

    /**
     * the Configuration entity stored and retrieved
     */
    private ConfigurationEntity configurationEntity;

    /**
     * Keeps track of first get operation.
     */
    private boolean firstGet = true;

    /**
     * Simple constructor taking the persistence service.
     * 
     * @param persistenceService
     */
    public DomoveaExportConfiguration(PersistenceService persistenceService) {
        // Caches one ConfigurationEntity in memory and reads the persisted one only once until
        // cleared.
        this.persistenceService = persistenceService;
    }

    /**
     * Stores internally and using the persistence service the exportEntity
     * which corresponds to the configuration entity
     * 
     * @param config
     */
    public void storeConfiguration(ConfigurationEntity config) {
        logger.debug("DomoveaExportConfiguration: store configuration using the persistence service.");
        if (config != null) {
            try {
                this.persistenceService.addOrUpdateEntity(config);
                // The cache is updated only when persisting succeeded, so memory never holds an
                // unsaved entity.
                configurationEntity = config;
            } catch (PersistenceException e) {
                logger.error("DomoveaExportConfiguration: an error occured while trying to save domovea export data.", e);
            }
        }
    }

    /**
     * Retrieves the configuration entity, reading it from the persistence
     * service on the first call if no local instance of it exists
     * 
     * @return the configuration entity, or null if none is available
     */
    public ConfigurationEntity getConfiguration() {
        logger.debug("DomoveaExportConfiguration: get configuration using the persistence service.");
        Map<String, Map<String, Object>> storedConfiguration = null;
        ConfigurationEntity config = null;

        // Cached entity wins; the store is only asked on the first call after construction or a
        // successful clear.
        if (configurationEntity != null) {
            config = configurationEntity;
        } else if (firstGet) {
            try {
                storedConfiguration = persistenceService.getEntity("DomoveaExportData", "DomoveaExport");
            } catch (PersistenceException e) {
                logger.error("DomoveaExportConfiguration: an error occured while trying to get domovea export data.", e);
            }

            if (storedConfiguration != null) {
                if (storedConfiguration.containsKey("DomoveaExport")) {
                    try {
                        config = new ConfigurationEntity(storedConfiguration.get("DomoveaExport"));
                        configurationEntity = config;
                    } catch (PersistenceException e) {
                        logger.error("DomoveaExportConfiguration: an error occured while trying to read domovea export data.", e);
                    }
                }
            }
            // Set even when reading failed or nothing was stored, so later calls return null
            // without asking the store again.
            this.firstGet = false;
        }

        return config;
    }

    /**
     * Method to clear the local export configuration First of all it should
     * delete and clear all data from memory and persistence component.
     */
    public void clear() {
        try {
            // firstGet is reset only if the delete succeeded; the cache is dropped in either case.
            this.persistenceService.deleteEntity("DomoveaExport", "DomoveaExportData");
            this.firstGet = true;
        } catch (PersistenceException e) {
            logger.error("DomoveaExportConfiguration: an error occured while trying to clear domovea export data.", e);
        } finally {
            this.configurationEntity = null;
        }
    }

    /**
     * Method to clean all the configurables in the persistent manager. Should
     * be called before using the store configuration operation if the
     * persistent component is not cleaned in a global manner before.
     */
    public void cleanPersistence() {
        try {
            // Removes every node of this configurable, not just the export node.
            persistenceService.deleteConfigurable("DomoveaExportData");
        } catch (PersistenceException e) {
            logger.error("error while deleting configurable {}", "DomoveaExportData", e);
        }
    }
}
