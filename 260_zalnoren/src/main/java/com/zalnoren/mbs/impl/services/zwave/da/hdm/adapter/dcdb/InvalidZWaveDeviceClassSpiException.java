package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * Exception for an invalid ZWaveDeviceClassSpi
 */
@LogSource
public class InvalidZWaveDeviceClassSpiException extends Exception {
  //=================================== Static ============================================//

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(InvalidZWaveDeviceClassSpiException.class);

  //=================================== Constructor/Destructor ============================//
  
  /**
   * Creates new instance of exception from format string and arguments
   * 
   * @param format - the message format
   * @param args - the arguments list
   */
  public InvalidZWaveDeviceClassSpiException(String format, Object... args) {
    // The message is built with String.format, so a bad format or too few arguments throws from
    // the constructor.
    super(String.format(format, args));
  }
  
  /**
   * Creates new instance of exception from message and cause
   * 
   * @param message - the message
   * @param cause - the cause
   */
  public InvalidZWaveDeviceClassSpiException(String message, Throwable cause) {
    // Keeps the cause so the original failure stays in the stack trace.
    super(message, cause);
  }
  
  /**
   * Creates new instance of the object
   * 
   * @param cause - the cause
   */
  public InvalidZWaveDeviceClassSpiException(Throwable cause) {
    // With only a cause, the message comes from the cause, as Exception defines.
    super(cause);
  }

}
