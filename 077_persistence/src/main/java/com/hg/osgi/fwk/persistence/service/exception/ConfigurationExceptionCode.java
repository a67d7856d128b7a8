package com.hg.osgi.fwk.persistence.service.exception;

import com.hg.osgi.fwk.utils.exception.ExceptionCode;

/**
 * The {@link Enum} class contains possible exception codes for {@link ConfigurationException}.
 * <p>
 * 
 */
public enum ConfigurationExceptionCode implements ExceptionCode {
  /**
   * Codes are matched by constant name; renaming or removing one breaks callers that compare
   * against it.
   */
  ENTITY_EXISTS,
  ENTITY_NOT_FOUND,
  ENTITY_NOT_ADDED,
  VALIDATION_ERROR,
  PERSISTENCE_ERROR,
  ENTITY_NOT_REMOVED,
  CONFIGURABLE_NOT_REMOVED;
}
