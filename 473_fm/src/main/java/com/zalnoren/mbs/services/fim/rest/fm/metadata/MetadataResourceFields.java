/*
 * Collects the string keys used as element and field names in metadata resources.
 * TypeMetadataResource refers to TYPE, CLASSES, REGEX, MIN, MAX, STEP, ENUMERATION and
 * BEAN_METADATA in its @XmlElement annotations, so changing one of those values renames the
 * serialized element.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface MetadataResourceFields
{
  String ITEMS                    = "items";
  String BEANS                    = "beans";
  String NAME                     = "name";
  String DESCRIPTION              = "description";
  String VERSION                  = "version";
  String PROPERTIES               = "properties";
  String OPERATIONS               = "operations";
  String EVENTABLE_OPERATIONS     = "eventableOperations";
  String PARAMETERS_TYPES         = "parametersTypes";
  String RETURN_TYPE              = "returnType";
  
  @Deprecated
  String ASYNC_STATUS_PROPERTY_NAME = "asyncStatusPropertyName";
  
  String ATTRIBUTES               = "attributes";
  String TYPE                     = "type";
  String CLASSES                  = "classes";
  String REGEX                    = "regex";
  String MIN                      = "min";
  String MAX                      = "max";
  String STEP                     = "step";
  String ENUMERATION              = "enumeration";
  /**
   * BasicCreationMetadataResource writes "fields" as a literal rather than through this constant,
   * so changing the value here does not rename its element.
   */
  String FIELDS                   = "fields";
  String FACTORY                  = "factory";
  String CREATION_METADATA        = "creationMetadata";
  String BEAN_METADATA            = "beanMetadata";
  String EVENTABLE                = "eventable";
  /**
   * FieldMetadataResource writes "readable" and "writable" as literals, so these constants and its
   * element names must be kept in step by hand.
   */
  String READABLE                 = "readable";
  String WRITABLE                 = "writable";
  String CLASS_NAME               = "className";
  String OBJECT_CLASS             = "objectClass";
  String EVENT_NAME               = "eventName";
  String EVENT_PROPERTIES         = "eventProperties";
  
  
  
}
