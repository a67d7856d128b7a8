package com.zalnoren.mbs.services.websockets.exceptions;

/**
 * Exception occuring when a socket is closed and there are connection operations requested from one of its sides.
 * 
 * 
 */
public final class ClosedSocketException extends RuntimeException {

  public ClosedSocketException(final String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause so the original failure stays visible in stack traces.
   */
  public ClosedSocketException(final String message, final Throwable exception) {
    super(message, exception);
  }

}
