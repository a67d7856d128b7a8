package com.hg.osgi.fwk.persistence.entity;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.io.Serializable;
import java.util.Map;

/**
 * 
 * Mappable interface that should be implemented by any entity which mapping to {@link ConfigNode} is needed.
 * 
 * 
 */
public interface MappableEntity extends Serializable {
  /**
   * Gets all corresponding node properties.
   * 
   * @return - {@link Map} of type String,Object representing the properties of the corresponding
   * {@link ConfigNode}.
   */
  Map<String, Object> toMap();

  /**
   * Maps {@link ConfigNode} properties back to concrete type of Mappable object.
   * 
   * @param properties - {@link Map} of type String, Object with the
   * properties of the {@link ConfigNode}.
   * @throws PersistenceException
   */
  void fromMap(Map<String, Object> properties) throws PersistenceException;

  /**
   * Gets the configurable id.
   * 
   * @return - configurable id as a {@link String} object
   */
  String getConfigurable();

  /**
   * Gets the name of the config node.
   * 
   * @return - name as a {@link String} object
   */
  String getNodeName();
}
