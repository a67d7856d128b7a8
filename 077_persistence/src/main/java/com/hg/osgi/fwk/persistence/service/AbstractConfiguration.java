/*
 * Turns a bound PersistenceService into entity-level configuration operations for one
 * MappableEntity type. Each public operation forwards to the service and rethrows any
 * PersistenceException as a ConfigurationException that carries the cause and a
 * ConfigurationExceptionCode, so callers handle a single checked exception type. The only shared
 * state is the service reference, which bindConfigTreePersistenceService sets and
 * unbindConfigTreePersistenceService clears; it must be bound before any operation runs.
 * Subclasses supply getAll.
 */
package com.hg.osgi.fwk.persistence.service;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for configuration implementation that extends {@link AbstractEventHandlerProxy}.
 * <p>
 * This class contains the base logic according loading configurations from {@link PersistenceService} service 
 * and sending config events to clients that are about to know such information.
 * <p>
 * The logic contains no caching itself but relies by the default on caching of the persistence service AND the
 * local cache of the config tree service itself is used.
 * 
 * 
 * @param <T> the type of the mappable entity
 */
@Component
public abstract class AbstractConfiguration <T extends MappableEntity> extends AbstractEventHandlerProxy {

	Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Shared message used when get, updateProperty and updateNode wrap a failure.
	 */
	private static final String ERROR_OCCURS_WHEN_GETTING_ENTITY_LOG_MESSAGE = "error occurs when getting an entity";
	
    /**
     * The config tree persistence service used to store and load the entities.
     */
	@Reference
	protected PersistenceService configTreePersistenceService;
	
	public PersistenceService getConfigTreePersistenceService() {
		return configTreePersistenceService;
	}

	/**
	 * A null entity is ignored without error; otherwise the service decides whether to insert or
	 * overwrite, and a failure is reported as ENTITY_NOT_ADDED.
	 */
	public void add(T entity) throws ConfigurationException {
	  
		if (entity != null) {
			try {
				configTreePersistenceService.addOrUpdateEntity(entity);
			} catch (PersistenceException e) {
				throw new ConfigurationException("error occurs when adding a entity", e, ConfigurationExceptionCode.ENTITY_NOT_ADDED);
			}
        }
	}

	/**
	 * Makes the same service call as add, so an entity not stored yet is stored too; only the
	 * error code differs. Null is ignored.
	 */
	public void update(T entity) throws ConfigurationException {
		if (entity != null) {
			try {
				configTreePersistenceService.addOrUpdateEntity(entity);
			} catch (PersistenceException e) {
				throw new ConfigurationException("error occurs when updating a entity", e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
			}
		}
		
	}

	/**
	 * Finds the node from the entity's own configurable id and node name and hands off to the
	 * two-argument remove; a null entity does nothing.
	 */
	public void remove(T entity) throws ConfigurationException {
		if (entity != null) {
			remove(entity.getConfigurable(), entity.getNodeName());
		}
	}

	public void remove(String configurable, String nodeName) throws ConfigurationException {
		try {
			// The service takes the node name first and the configurable second, the reverse of
			// this method's parameters.
			configTreePersistenceService.deleteEntity(nodeName, configurable);
		} catch (PersistenceException e) {
			throw new ConfigurationException("error occurs when deleting a entity", e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
	}

    /**
     * A null name is a no-op, unlike remove(String, String), which passes nulls on to the service.
     */
    public void removeConfigurable(String configurable) throws ConfigurationException {
        if (configurable != null) {
            try {
                configTreePersistenceService.deleteConfigurable(configurable);
            } catch (PersistenceException e) {
                throw new ConfigurationException("error occurs when deleting configurable " + configurable, e,
                        ConfigurationExceptionCode.CONFIGURABLE_NOT_REMOVED);
            }
        }
    }
    
	/**
	 * Returns the service result unchanged, which the service documents as null when the entity
	 * does not exist.
	 */
	public Map<String, Map<String, Object>> get(String configurableName, String nodeName) throws ConfigurationException {
		try {
            return configTreePersistenceService.getEntity(configurableName, nodeName);
        } catch (PersistenceException e) {
            throw new ConfigurationException(ERROR_OCCURS_WHEN_GETTING_ENTITY_LOG_MESSAGE, e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
        }
	}

	public abstract List<T> getAll();
	
	/**
	 * The id becomes the node id string, so 42L becomes "42"; a null id throws
	 * NullPointerException before the service is reached, and that exception is not wrapped.
	 */
	public void updateProperty(String configurableName, Long id, String propertyKey, Object value) throws ConfigurationException {
        try {
            configTreePersistenceService.updateProperty(configurableName, id.toString(), propertyKey, value);
        } catch (PersistenceException e) {
            throw new ConfigurationException(ERROR_OCCURS_WHEN_GETTING_ENTITY_LOG_MESSAGE, e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
        }
	}
	
	public void updateNode(String configurableName, String[] path, String nodeName,
			Map<String, Object> data) throws ConfigurationException {
        try {
            configTreePersistenceService.updateNode(configurableName, path, nodeName, data);
        } catch (PersistenceException e) {
            throw new ConfigurationException(ERROR_OCCURS_WHEN_GETTING_ENTITY_LOG_MESSAGE, e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
        }
	}

    protected void bindConfigTreePersistenceService(PersistenceService tree) {
		configTreePersistenceService = tree;
	}

    protected void unbindConfigTreePersistenceService(PersistenceService tree) {

		// Clears the field only when the departing service is the one held, so unbinding an old
		// instance after a newer one was bound keeps the newer one.
		if (configTreePersistenceService == tree) {
            configTreePersistenceService = null;
		}
	}
	
}
