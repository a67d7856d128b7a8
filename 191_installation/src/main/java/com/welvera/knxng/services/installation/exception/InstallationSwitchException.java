/*
 * Thin subtype of InstallationException: its three constructors pass a message, a cause or both to
 * the superclass, and there is no no-argument form.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallationSwitchException extends InstallationException {

  public InstallationSwitchException(String message) {
    super(message);
  }

  public InstallationSwitchException(Throwable cause) {
    super(cause);
  }

  public InstallationSwitchException(String message, Throwable cause) {
    super(message, cause);
  }
}
