/*
 * Checked exception for media operations that carries a MediaExceptionCode along with the usual
 * message and cause, so callers can branch on the code instead of parsing the message.
 */
package com.welvera.knx.system.api.exceptions;

/**
 * This class is used for exceptions thrown when managing media.
 */
public class MediaException extends Exception {

  /**
   * Set once by every constructor; none of them checks it for null.
   */
  private final MediaExceptionCode mediaExceptionCode;


  public MediaException(String message, MediaExceptionCode mediaExceptionCode) {
    super(message);
    this.mediaExceptionCode = mediaExceptionCode;
  }

  public MediaException(Throwable cause, MediaExceptionCode mediaExceptionCode) {
    super(cause);
    this.mediaExceptionCode = mediaExceptionCode;
  }

  public MediaException(String message, Throwable cause, MediaExceptionCode mediaExceptionCode) {
    super(message, cause);
    this.mediaExceptionCode = mediaExceptionCode;
  }

  /**
   * Passes the suppression and stack-trace flags straight to the Exception constructor.
   */
  public MediaException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace, MediaExceptionCode mediaExceptionCode) {
    super(message, cause, enableSuppression, writableStackTrace);
    this.mediaExceptionCode = mediaExceptionCode;
  }

  public MediaExceptionCode getMediaExceptionCode() {
    return mediaExceptionCode;
  }



}
