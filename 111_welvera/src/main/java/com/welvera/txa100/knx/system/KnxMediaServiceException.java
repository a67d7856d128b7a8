/*
 * Exception for KNX media operations that adds a KnxCommunicationExceptionCode to the message and
 * optional cause held by AbstractKnxException.
 */
package com.welvera.txa100.knx.system;

import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;

/**
 * Exception which could occur while doing operation on the KNX media.
 */
public class KnxMediaServiceException extends AbstractKnxException {


  /**
   * Fixed serial version for Java serialization; changing it breaks reading instances serialized
   * before the change.
   */
  private static final long serialVersionUID = 8006033703396515900L;

  /**
   * Final and set by both constructors, which accept it without a null check.
   */
  private final KnxCommunicationExceptionCode exceptionCode;

  public KnxMediaServiceException(String message, Throwable cause,
      KnxCommunicationExceptionCode exceptionCode) {
    super(message, cause);
    this.exceptionCode = exceptionCode;
  }

  public KnxMediaServiceException(String message, KnxCommunicationExceptionCode exceptionCode) {
    super(message);
    this.exceptionCode = exceptionCode;
  }

  public KnxCommunicationExceptionCode getExceptionCode() {
    return exceptionCode;
  }

}
