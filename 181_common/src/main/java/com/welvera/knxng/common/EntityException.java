package com.welvera.knxng.common;

/**
 * General entity exception to be used in all entity classes
 * Features an exception code, which gives more information regarding the type of exception
 */
public class EntityException extends Exception {

  /**
   * Fixed so serialized instances stay compatible; change it only when the serialized form must
   * break.
   */
  private static final long serialVersionUID = 452150275332640659L;
  
  // Exception Code for extended information regarding this exception
  private final ExceptionCode exceptionCode;

  /**
   * @return ExceptionCode of this exception
   */
  public ExceptionCode getExceptionCode() {
    return exceptionCode;
  }

  /**
   * @param msg Message of this exception
   * @param exceptionCode corresponding ExceptionCode
   */
  public EntityException(String msg, ExceptionCode exceptionCode) {
    super(msg);
    // The code is stored as given and never checked, so getExceptionCode may return null if a
    // caller passes null.
    this.exceptionCode = exceptionCode;
  }

  /**
   * @param msg Message of this exception
   * @param cause Cause of this exception
   * @param exceptionCode corresponding ExceptionCode
   */
  public EntityException(String msg, Throwable cause, ExceptionCode exceptionCode) {
    super(msg, cause);
    this.exceptionCode = exceptionCode;
  }

  /**
   * @param cause Cause of this exception
   * @param exceptionCode corresponding ExceptionCode
   */
  public EntityException(Throwable cause, ExceptionCode exceptionCode) {
    // Java then derives the message from cause.toString(), so it stays null when cause is null.
    super(cause);
    this.exceptionCode = exceptionCode;
  }
}
