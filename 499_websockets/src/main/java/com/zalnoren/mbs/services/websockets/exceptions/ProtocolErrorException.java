package com.zalnoren.mbs.services.websockets.exceptions;

import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An exception that is thrown when there is an error in the protocol and the
 * connection cannot continue successfully
 * 
 * 
 */
public final class ProtocolErrorException extends RuntimeException {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolErrorException.class);

  private final Code          code;
  private final String        reason;

  public ProtocolErrorException(final String message,
                                final Code code) {
    super(message);
    this.code = code;
    // The exception message doubles as the close reason that is sent to the peer.
    this.reason = message;
  }

  public CloseFrame getCloseFrame() {
    // A null message produces a CloseFrame with only the status code.
    if (this.reason == null) {
      return new CloseFrame(this.code);
    }
    CloseFrame closeFrame;
    try {
      // Encoding the reason can fail; in that case the frame falls back to the code alone rather
      // than dropping the close frame.
      closeFrame = new CloseFrame(this.code, this.reason);
    } catch (final UnsupportedEncodingException e) {
      // the reason cannot be encoded and then just return the code
      LOGGER.warn("UnsupportedEncodingException occurred so ignoring the reason and send CloseFrame with code only", e);
      closeFrame = new CloseFrame(this.code);
    }
    return closeFrame;
  }

  public Code getCode() {
    return this.code;
  }

  public String getReason() {
    return this.reason;
  }

}
