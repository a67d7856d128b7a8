package com.zalnoren.mbs.services.websockets.exceptions;

/**
 * An exception that is thrown when the stream of the WebSocket contains strange
 * data and it cannot be processed by the server
 * 
 * 
 */
public final class BrokenStreamException extends RuntimeException {

  /**
   * Runtime exception for incoming stream data the server cannot process.
   */
  public BrokenStreamException(final String message) {
    super(message);
  }

}
