package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.util.MeasurementsWrapper;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * A logger class for the camera manager. It wraps com.zalnoren.util.ref.Log service in order to
 * provide logging independent of service availability.
 */
public class Logger {
  // A reference to Log service
  static Log log;
  
  /**
   * Constructs a logger.
   * 
   * @param bc a BundleContext object
   */
  public Logger(BundleContext bc) {
    // The log is static, so constructing a second Logger replaces the Log every static method
    // writes to.
    log = new Log(bc);
  }
  
  /**
   * Closes the logger.
   */
  public static void close() {
    if (log != null) {
      // Closing clears the field, so later log calls become no-ops instead of touching a closed
      // Log.
      log.close();
      log = null;
    }
  }
  
  /**
   * Returns whether debug is on.
   * 
   * @return whether debug is on
   */
  public static boolean isDebugOn() {
    // Without a Log, debug is reported off so callers skip building debug strings.
    if (log != null) {
      // 4 is the debug log level
      return log.getLogLevel() >= 4;
    } else
      return false;
  }
  
  /**
   * Logs debug messages. The throwable is not passed to the log.
   * 
   * @param msg a message
   * @param t a throwable object
   */
  public static void debug(String msg, Throwable t) {
    if (log != null)
      log.debug(msg, null);
  }
  
  /**
   * Logs info messages. The throwable is not passed to the log.
   * 
   * @param msg a message
   * @param t a throwable object
   */
  public static void info(String msg, Throwable t) {
    if (log != null)
      log.info(msg);
  }
  
  /**
   * Logs warning messages. The throwable is not passed to the log.
   * 
   * @param msg a message
   * @param t a throwable object
   */
  public static void warning(String msg, Throwable t) {
    if (log != null)
      log.warning(msg, null);
  }
  
  /**
   * Logs error messages.
   * 
   * @param msg a message
   * @param t a throwable object
   */
  public static void error(String msg, Throwable t) {
    if (log != null)
      log.error(msg, t);
  }
  
  /**
   * Measurement calls go straight to MeasurementsWrapper and work even when no Log is set.
   */
  public static boolean hasMeasurements(){
	  return MeasurementsWrapper.hasMeasurements();
  }
  
  public static void beginMeasure(String text){
	  // Begin and end entries share the text and differ only by their "begin." and "end." prefix,
	  // so the pair can be matched.
	  Logger.measureNow("begin."+ text);
  }
  
  public static void endMeasure(String text){
	  Logger.measureNow("end."+ text);
  }
  
  /**
   * All measurements are tagged "CameraManager".
   */
  private static void measureNow(String text){
	  MeasurementsWrapper.measureNow("CameraManager", text);
  }
}
