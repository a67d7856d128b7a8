package com.welvera.knxng.common;

/**
 * A general exception thrown by KNX Communication related methods
 * 
 * @see KnxCommunicationExceptionCode
 */
public abstract class AbstractKnxException extends Exception {

  /**
   * Constructor taking message and cause of the exception
   * 
   * @param message a descriptive message
   * @param cause the cause of the exception
   */
  public AbstractKnxException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * Constructor taking the message of the exception
   * 
   * @param message a descriptive message
   */
  public AbstractKnxException(String message) {
    super(message);
  }

  /**
   * Constructor taking the cause of the exception
   * @param cause cause of the exception
   */
  public AbstractKnxException(Throwable cause) {
    // The message becomes cause.toString(), or null when cause is null.
    super(cause);
  }

  /**
   * Leaves message and cause null; subclasses still report detail through getExceptionCode, which
   * every subclass must implement.
   */
  public AbstractKnxException() {
    super();
  }

  /**
   * @return the exceptionCode detailing the cause of the exception
   */
  public abstract KnxCommunicationExceptionCode getExceptionCode();
}
