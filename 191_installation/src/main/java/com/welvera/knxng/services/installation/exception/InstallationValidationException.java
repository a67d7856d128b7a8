/*
 * Subtype of InstallationException with no fields; its three constructors forward a message, a
 * cause or both, so it cannot be built without arguments.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallationValidationException extends InstallationException {

  public InstallationValidationException(String message) {
    super(message);
  }

  public InstallationValidationException(Throwable cause) {
    super(cause);
  }

  public InstallationValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
