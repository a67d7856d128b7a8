package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.iconnection.IConnectionException;

/**
 * Can be thrown when some error occurs with an operation regarding mail processing.
 * For example when adding an account.
 */
public class MailException extends IConnectionException {
  /**
   * Fixed version tag for serialized instances; changing it makes previously serialized
   * MailException objects fail to deserialize.
   */
  private static final long serialVersionUID = 5027427315562589305L;

  /**
   * Creates a new MailException
   */
  public MailException() {
    // Each constructor sets the type after the super call, so every MailException carries
    // TYPE_MAIL whichever constructor is used.
    super();
    super.type = TYPE_MAIL;
  }

  /**
   * Creates a new MailException with detail message
   * @param msg the detail message
   */
  public MailException(String msg) {
    super(msg);
    super.type = TYPE_MAIL;
  }

  /**
   * Creates a new MailException with the specified cause
   * @param cause the cause for the exception
   */
  public MailException(Throwable cause) {
    super(cause);
    super.type = TYPE_MAIL;
  }

  /**
   * Creates a new MailException with a detail message and a cause
   * @param msg the detail message
   * @param cause the cause for the exception
   */
  public MailException(String msg, Throwable cause) {
    super(msg, cause);
    super.type = TYPE_MAIL;
  }
}
