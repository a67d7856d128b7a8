/*
 * Holds field-name keys for item operation resources: name, arguments, result and metadata, plus
 * one deprecated key.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.operations;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemOperationResourceFields
{
  String NAME = "name";
  String ARGUMENTS = "arguments";
  String RESULT = "result";
  String METADATA = "metadata";
  @Deprecated
  String ASYNC_STATUS_PROPERTY = "asyncStatusProperty";
}
