/*
 * Adds no state to InstallationException; it only forwards a message, a cause or both through
 * three constructors, and has no no-argument constructor.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallationNotFoundException extends InstallationException {

  public InstallationNotFoundException(String message) {
    super(message);
  }

  public InstallationNotFoundException(Throwable cause) {
    super(cause);
  }

  public InstallationNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
