/*
 * Checked exception, since it extends Exception directly; its four constructors cover no
 * arguments, a message, a cause, or both, and pass each straight to the superclass.
 */
package com.welvera.knxng.services.installation.exception;

public class GenericInstallationException extends Exception {
  
  public GenericInstallationException() {
    super();
  }

  public GenericInstallationException(String message) {
    super(message);
  }

  public GenericInstallationException(Throwable cause) {
    super(cause);
  }

  public GenericInstallationException(String message, Throwable cause) {
    super(message, cause);
  }
}
