package com.welvera.knxng.services.installation.exception;

/**
 * Checked exception for failures of the installation services; its subclasses name the kind of
 * failure (not found, already existing, invalid, ...).
 */
public class InstallationException extends Exception {

  /**
   * No serialized form beyond Exception's own; the id stays at 1 while no fields are added.
   */
  private static final long serialVersionUID = 1L;

  public InstallationException(String message) {
    super(message);
  }

  /**
   * With only a cause, the message becomes the cause's toString(), as Throwable sets it.
   */
  public InstallationException(Throwable cause) {
    super(cause);
  }

  public InstallationException(String message, Throwable cause) {
    super(message, cause);
  }
}
