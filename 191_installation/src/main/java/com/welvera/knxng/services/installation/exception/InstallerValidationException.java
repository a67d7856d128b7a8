/*
 * Adds no state to InstallerException; its four constructors take nothing, a message, a cause or
 * both, and forward each argument unchanged to the superclass.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallerValidationException extends InstallerException {
  
  public InstallerValidationException() {
    super();
  }
  
  public InstallerValidationException(String pMessage) {
    super(pMessage);
  }

  public InstallerValidationException(Throwable cause) {
    super(cause);
  }

  public InstallerValidationException(String pMessage, Throwable cause) {
    super(pMessage, cause);
  }

}
