/*
 * Subtype of InstallerException with no state of its own; unlike the InstallationException
 * subtypes it also has a no-argument constructor, and the others forward a message, a cause or
 * both.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallerAlreadySettedException extends InstallerException {
  
  public InstallerAlreadySettedException() {
    super();
  }
  
  public InstallerAlreadySettedException(String pMessage) {
    super(pMessage);
  }

  public InstallerAlreadySettedException(Throwable cause) {
    super(cause);
  }

  public InstallerAlreadySettedException(String pMessage, Throwable cause) {
    super(pMessage, cause);
  }

}
