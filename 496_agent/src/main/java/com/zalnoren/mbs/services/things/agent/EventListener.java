package com.zalnoren.mbs.services.things.agent;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A thing related event listener.
 *
 */
@ConsumerType
public interface EventListener {

  /**
   * A thing has been registered. Usually will follow this call
   * featureAdded() for each of the associated features.
   *  
   * @param thing
   * @param timestamp
   */
  void thingRegistered(Thing thing, long timestamp);
  
  /**
   * A thing attribute has been changed/added/removed.
   *
   * @param thingId
   * @param model
   * @param name
   * @param value
   * @param timestamp
   */
  void thingAttributeChange(String thingId, Type model, String name, Object value, long timestamp);
  
  /**
   * A thing has been unregistered. Usually will follow this call
   * featureRemoved() for each of the associated features.
   *  
   * @param thingId
   * @param model
   * @param timestamp
   */
  void thingUnregistered(String thingId, Type model, long timestamp);
  
  /**
   * A new feature has been added to a thing.
   *
   * @param thingId
   * @param model
   * @param feature
   * @param timestamp
   */
  void featureAdded(String thingId, Type model, Feature feature, long timestamp);
  
  /**
   * A thing feature property has been changed/added/removed.
   *  
   * @param thingId
   * @param model
   * @param featureId
   * @param featureType
   * @param propertyKey
   * @param propertyValue
   * @param timestamp
   */
  void propertyChanged(String thingId, Type model, String featureId, Type[] featureType, String propertyKey, Object propertyValue, long timestamp);
  
  /**
   * A feature has been removed from a thing.
   * 
   * @param thingId
   * @param model
   * @param featureId
   * @param featureType
   * @param timestamp
   */
  void featureRemoved(String thingId, Type model, String featureId, Type[] featureType, long timestamp);
  
}
