package com.hg.osgi.fwk.cameras.transcoder.gstreamer.exception;

import java.text.MessageFormat;

/**
 * Thrown when gstreamer executable is not found.
 * 
 */
public class ExecutableNotFoundException extends Exception {
  private static final long serialVersionUID = -5783921305907183682L;

  /**
   * Constructs new <code>ExecutableNotFoundException</code>.
   * 
   * @param pattern 
   * 					the message pattern
   * @param settings 
   * 					the values to be inserted in the message pattern
   */
  public ExecutableNotFoundException(String pattern, Object[] settings) {
    // MessageFormat rules apply to the pattern: {0}, {1} pick entries of settings, and a single
    // quote must be doubled to appear.
    super(MessageFormat.format(pattern, settings));
  }

  /**
   * Constructs new <code>ExecutableNotFoundException</code>.
   *   
   * @param message 
   * 					the detail message
   * @param cause 
   * 					the cause
   */
  public ExecutableNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
