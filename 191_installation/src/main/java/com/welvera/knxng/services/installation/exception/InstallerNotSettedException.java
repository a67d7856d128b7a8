/*
 * Subtype of InstallerException holding no state; it offers a no-argument constructor plus three
 * that forward a message, a cause or both to the superclass.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallerNotSettedException extends InstallerException {
  
  public InstallerNotSettedException() {
    super();
  }
  
  public InstallerNotSettedException(String pMessage) {
    super(pMessage);
  }

  public InstallerNotSettedException(Throwable cause) {
    super(cause);
  }

  public InstallerNotSettedException(String pMessage, Throwable cause) {
    super(pMessage, cause);
  }

}
