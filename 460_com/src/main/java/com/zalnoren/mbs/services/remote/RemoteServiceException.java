/*
 * Checked exception carrying a message, an int error code and an optional cause, which is stored
 * in its own field rather than passed to the superclass.
 */
package com.zalnoren.mbs.services.remote;

public class RemoteServiceException extends Exception {
  private final Throwable cause;
  private final int errorCode;

  public RemoteServiceException(String message, int errorCode, Throwable cause) {
    super(message);
    this.errorCode = errorCode;
    this.cause = cause;
  }

  public RemoteServiceException(String message, int errorCode) {
    this(message, errorCode, null);
  }

  public final Throwable getCause() {
    return cause;
  }

  public final int getErrorCode() {
    return errorCode;
  }
}
