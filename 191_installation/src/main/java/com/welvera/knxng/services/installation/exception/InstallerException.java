package com.welvera.knxng.services.installation.exception;

/**
 * Checked exception for failures about the installer (the person or company doing the
 * installation); its subclasses name the kind of failure.
 */
public class InstallerException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Neither message nor cause is set, so getMessage() and getCause() return null.
   */
  public InstallerException() {
    super();
  }

  public InstallerException(String message) {
    super(message);
  }

  public InstallerException(Throwable cause) {
    super(cause);
  }

  public InstallerException(String message, Throwable cause) {
    super(message, cause);
  }
}
