package com.hg.osgi.fwk.cameras.transcoder.gstreamer.exception;

import java.text.MessageFormat;

/**
 * Thrown when there are errors during the recording.
 * 
 */
public class RecordException extends Exception {
  private static final long serialVersionUID = -9170451332893898586L;

  /**
   * Constructs new <code>RecordException</code>.
   * 
   * @param pattern 
   * 					the message pattern
   * @param settings 
   * 					the values to be inserted in the message pattern
   */
  public RecordException(String pattern, Object[] settings) {
    // The pattern is formatted with MessageFormat, so settings fill {0}, {1} by index and lone
    // quotes escape text.
    super(MessageFormat.format(pattern, settings));
  }

  /**
   * Constructs new <code>RecordException</code>.
   *   
   * @param message 
   * 					the detail message
   * @param cause 
   * 					the cause
   */
  public RecordException(String message, Throwable cause) {
    super(message, cause);
  }
}
