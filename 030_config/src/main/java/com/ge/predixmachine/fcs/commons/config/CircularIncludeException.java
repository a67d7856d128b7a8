package com.ge.predixmachine.fcs.commons.config;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Exception to indicate that circular file inclusion detected. 
 */

public class CircularIncludeException extends ConfigurationException {
  /**
   * Thrown with the inclusion path joined by "->", ending with the file that closes the loop.
   */
  public CircularIncludeException(String message) {
    super(message);
  }
}
