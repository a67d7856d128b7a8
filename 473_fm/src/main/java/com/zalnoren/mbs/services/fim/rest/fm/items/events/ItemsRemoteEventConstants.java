package com.zalnoren.mbs.services.fim.rest.fm.items.events;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A collection of constants that define the device items remote events.
 */
@ProviderType
public interface ItemsRemoteEventConstants
{
  /**
   * Item Remote Event Package.
   */
  String PACKAGE = "com/prosyst/mbs/services/m2m/rest/fim/ItemRemoteEvent/";
  /**
   * Item Remote Event Package with suffix that allows to listen for all Item Remote Events.
   */
  String TOPIC_ALL = PACKAGE + "*";

  /**
   * The topic of the remote events for registration of new remote device items.
   */
  String TOPIC_ITEM_REGISTERED = PACKAGE + "REGISTERED";

  /**
   * The topic of the remote events for unregistration of remote device items.
   */
  String TOPIC_ITEM_UNREGISTERED = PACKAGE + "UNREGISTERED";

  /**
   * The topic of the remote events notifying changes in properties of remote device items.
   */
  String TOPIC_ITEM_PROPERTY_CHANGED = PACKAGE + "PROPERTY_CHANGED";
  
  /**
   * The topic of the remote events from operation execution requests.
   */
  String TOPIC_ITEM_OPERATION_EXECUTED = PACKAGE + "OPERATION_EXECUTED";

  /**
   * The property of the remote event that contains the reference to the changed property.
   */
  String PROPERTY_ITEM_PROPERTY_HREF = "propertyHref";
  /**
   * The property of the remote event that contains the name of the changed property.
   */
  String PROPERTY_ITEM_PROPERTY_NAME = "propertyName";
  /**
   * The property of the remote event that contains the old value of the changed property.
   */
  String PROPERTY_ITEM_PROPERTY_VALUE_OLD = "propertyValueOld";
  /**
   * The property of the remote event that contains the new value of the changed property.
   */
  String PROPERTY_ITEM_PROPERTY_VALUE_NEW = "propertyValueNew";
  
  /**
   * The property of the remote event that contains the reference to the executed operation.
   */
  String PROPERTY_ITEM_OPERATION_HREF = "operationHref";
  /**
   * The property of the remote event that contains the name of the executed operation.
   */
  String PROPERTY_ITEM_OPERATION_NAME = "operationName";
}
