/*
 * Adds nothing to InstallerException beyond four constructors, which cover no arguments, a
 * message, a cause, or both, each passed straight to the superclass.
 */
package com.welvera.knxng.services.installation.exception;

public class InstallerConfigException extends InstallerException {
  
  public InstallerConfigException() {
    super();
  }
  
  public InstallerConfigException(String pMessage) {
    super(pMessage);
  }

  public InstallerConfigException(Throwable cause) {
    super(cause);
  }

  public InstallerConfigException(String pMessage, Throwable cause) {
    super(pMessage, cause);
  }

}
