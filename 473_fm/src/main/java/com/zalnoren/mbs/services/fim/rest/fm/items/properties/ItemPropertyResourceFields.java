/*
 * Holds field-name keys for item property resources: name, value and metadata, plus one deprecated
 * key.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.properties;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemPropertyResourceFields
{
  String NAME = "name";
  String VALUE = "value";
  String METADATA = "metadata";
  
  @Deprecated
  String ASYNC_STATUS_PROPERTY = "asyncStatusProperty";
}
