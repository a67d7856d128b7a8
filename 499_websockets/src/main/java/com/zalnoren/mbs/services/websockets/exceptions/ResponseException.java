package com.zalnoren.mbs.services.websockets.exceptions;

/**
 * An exception that is thrown when there is no possible way to continue to
 * upgrade the connection to WebSocket protocol
 * 
 * 
 */
public final class ResponseException extends RuntimeException {

  /**
   * Holds a full raw HTTP response status line, including its trailing CRLF pair, rather than a
   * bare numeric code.
   */
  private final String httpStatusCode;

  public ResponseException(final String message,
                           final String httpStatusCide) {
    this(message, null, httpStatusCide);
  }

  /**
   * The status line is sent to the client when the upgrade is refused; cause may be null.
   */
  public ResponseException(final String message, final Throwable cause, final String httpStatusCide) {
    super(message, cause);
    this.httpStatusCode = httpStatusCide;
  }

  public String getHttpStatusCode() {
    return this.httpStatusCode;
  }

}
