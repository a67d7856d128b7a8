/*
 * A ConfigurationException subtype that carries only a message, so callers can catch it on its
 * own.
 */
package com.ge.predixmachine.fcs.commons.config;

import org.apache.commons.configuration.ConfigurationException;

@SuppressWarnings("serial")
public class InvalidConfigurationPathException extends ConfigurationException
{
  public InvalidConfigurationPathException(String message)
  {
    super(message);
  }
}
