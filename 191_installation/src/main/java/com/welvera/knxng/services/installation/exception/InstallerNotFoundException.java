/*
 * Subtype of InstallerException without fields; its four constructors take nothing, a message, a
 * cause or both, and forward them unchanged to the superclass.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallerNotFoundException extends InstallerException {
  
  public InstallerNotFoundException() {
    super();
  }
  
  public InstallerNotFoundException(String pMessage) {
    super(pMessage);
  }

  public InstallerNotFoundException(Throwable cause) {
    super(cause);
  }

  public InstallerNotFoundException(String pMessage, Throwable cause) {
    super(pMessage, cause);
  }

}
