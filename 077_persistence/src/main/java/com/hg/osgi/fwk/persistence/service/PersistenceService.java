package com.hg.osgi.fwk.persistence.service;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;
import java.util.Set;

/**
 * Storage contract for entities kept under configurable root nodes of the config tree, addressed
 * by configurable name and node name.
 */
public interface PersistenceService {

    /**
     * @param mappableEntity - entity that should be saved in ConfigTree.
     * @throws PersistenceException
     */
    void addOrUpdateEntity(MappableEntity mappableEntity) throws PersistenceException;
  
    /**
     * @param nodeName - name of the node that should be deleted from the ConfigTree.
     * @param configurableName - the name of the configurable
     * @throws PersistenceException
     */
    void deleteEntity(String nodeName, String configurableName) throws PersistenceException;

    /**
     * @param configurable - the name of the configurable
     * @param nodeName - name of the node that should be received.
     * @return - an entity by a node name or 'null' if the entity does not exists
     * @throws PersistenceException
     */
    Map<String, Map<String, Object>> getEntity (String configurable, String nodeName) throws PersistenceException;

    /**
     * @param configurable - the name of the configurable
     * @return - all entities for a given configurable
     */
    Map<String, Map<String, Object>> getAllEntities(String configurable);

    /**
     * Updates a property for an entity by key. If they are not - method should fail.
     * 
     * @param configurableName - the name of the configurable
     * @param id - id of the entity node
     * @param propertyKey - key of the property to be updated.
     * @param value - new property value to be updated.
     * @throws PersistenceException
     */
    void updateProperty(String configurableName, String id, String propertyKey, Object value) throws PersistenceException;

    /**
     * Updates all properties for an entity with those that are coming in data param.
     * 
     * @param configurableName - the name of the configurable
     * @param pathToNode - path to the node that should be updated in the ConfigTree.
     * @param nodeName the name of the node
     * @param data - properties that should be set to the entity.
     * @throws PersistenceException
     */
    void updateNode(String configurableName, String[] pathToNode, String nodeName, Map<String, Object> data) throws PersistenceException;

    /**
     * Deletes all nodes that are below the configurable root node.
     * 
     * @param configurable
     * @throws PersistenceException
     */
    void deleteConfigurable(String configurable) throws PersistenceException;

    /**
     * Gets the last modification date for a node.
     * 
     * @param configurable the name of the configurable
     * @param path - path of the node where the entity is situated in the config tree. 
     * In the case the node is the main root path node the path is null.
     * 
     * @return - last modification date as a {@link Long} object for a given node.
     */
    Long getLastModified (String configurable, String path);
        
    /**
     * Gets the latest modification date for a set of configurables.
     * 
     * @param configurable the names of the configurables
     * 
     * @return - latest modification date as a {@link Long} object for the given configurables.
     */
    Long getLastModifiedDateOfConfigurables (Set<String> configurable);
}
