/*
 * Subtype of InstallationException that adds no fields; each of its three constructors forwards a
 * message, a cause or both, so one must be supplied.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallationExistException extends InstallationException {

  public InstallationExistException(String message) {
    super(message);
  }

  public InstallationExistException(Throwable cause) {
    super(cause);
  }

  public InstallationExistException(String message, Throwable cause) {
    super(message, cause);
  }
}
