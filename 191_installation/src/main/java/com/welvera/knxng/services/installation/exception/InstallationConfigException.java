/*
 * Subtype of InstallationException with no state of its own; its three constructors hand a
 * message, a cause or both to the superclass, and none takes no arguments.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallationConfigException extends InstallationException {

  public InstallationConfigException(String message) {
    super(message);
  }

  public InstallationConfigException(Throwable cause) {
    super(cause);
  }

  public InstallationConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
