package com.zalnoren.mbs.impl.services.log.util;

import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.service.LogServiceImpl;

import java.util.Dictionary;
import java.util.logging.Logger;

/**
 * Utility class for the logging back-end. It provides only static methods for
 * reading typed values from a {@link Dictionary} of properties and for identifying
 * the origin of a log call. It has a private constructor.
 */
public class Util {

  private static final String    INTERNAL               = "-INTERNAL-";
  private static final String    UNKNOWN                = "-UNKNOWN-";

  private static final String    LOG_SERVICE_IMPL_CLASS = LogServiceImpl.class.getName();
  private static final String    REF_LOG_CLASS          = "com.zalnoren.util.ref.Log";
  private static final String    SLF4J_LOG_CLASS        = "com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLogger";
  private static final String    SLF4J_BASE_LOG_CLASS   = "com.zalnoren.mbs.impl.services.slf4j.logger.LoggerAbstract";
  private static final String    JUL_LOG_CLASS          = Logger.class.getName();

  private Util() {
  }

  /** Collect a Number value from dictionary of set of properties for defined
   * key.
   *
   * If the value in the dictionary is not a number, its string representation
   * is decoded as an integer; if that fails, <code>null</code> is returned.
   * @param key String Is a key in hash dictionary for take a value from it
   * @param properties Dictionary it is a map or list of pairs defining a set of
   * log level filtering values, it is a configuration set.
   * @return Number value that has found by the key, or null - if undefined
   *    (no such key, the value is not present or cannot be decoded)
   */
  public final static Number getNumber(String key, Dictionary properties) {
      Number ret = null;

      if (null != properties) {
          Object val = properties.get(key);

          // A non-null key is assumed, as most Dictionary implementations reject null keys.
          if (val instanceof Number) {
              ret = (Number) (val);
          }
          else if (null != val) {
              try {
                  // Integer.decode accepts signs and radix prefixes: "0x10" and "#10" give 16,
                  // "010" gives 8 (octal).
                  ret = Integer.decode(val.toString());
              }
              catch (NumberFormatException ignored) {
              }
          }
      }
      return ret;
  }
  /**
   *
   * @param key String
   * @param properties Dictionary
   * @param def int
   * @return int
   */
  public final static int getInteger(String key, Dictionary properties, int def) {
      Number num = Util.getNumber(key, properties);
      // intValue truncates or wraps a non-int Number, e.g. 3.7 gives 3.
      return num != null ? num.intValue() : def;
  }
  /**
   * Collect a {@link Boolean} value from set of properties. At a first place
   * a raw object is taken from supplied dictionary of properties, if the value
   * is not a {@link Boolean} object then a new boolean object is created using
   * the {@link Object#toString()}.
   * The default value may be supplied.
   * @param key String Is a key in hash dictionary for take a value from it
   * @param properties Dictionary it is a map or list of pairs defining a set of
   * log level filtering values, it is a configuration set.
   * @param def default value used if the key is not present
   * @return boolean true for enabled feature is desired, false if disabled
   */
  public final static boolean getBoolean(String key, Dictionary properties, boolean def) {
    boolean ret = def;

    if (null != properties) {
      Object val = properties.get(key);

      if (val instanceof Boolean) {
        ret = ((Boolean) val).booleanValue();
      }
      else if (null != val) {
        // Only "true" in any case gives true; any other string gives false, not def.
        ret = Boolean.valueOf(val.toString()).booleanValue();
      }
    }
    return ret;
  }
  /**
   * Identification of the line, method and class from which a logging method
   * (LogServiceImpl, ref Log, SLF4J or java.util.logging) was invoked.
   * During internal logging {@link Util#INTERNAL} is returned.
   *
   * @return A string based on the stack trace, or {@link Util#UNKNOWN} if no
   * logging call is found.
   */
  public final static String identifyLogOrigin() {
      // Logging done by the log stack itself is not traced to a caller.
      if (BaseLogger.isInternalLogging()) {
          return INTERNAL;
      }
      String previousClassName;
      String previousMethodName;
      // Frames are walked from the outermost (thread entry) toward the innermost. The first
      // logging frame met is therefore the outermost one. The previous frame is the code that
      // called it.
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      previousClassName = stack[stack.length-1].getClassName();
      previousMethodName = stack[stack.length - 1].getMethodName();
      for (int i = stack.length - 2; i >= 0; i--) {
          String className = stack[i].getClassName();
          String methodName = stack[i].getMethodName();
          if (LOG_SERVICE_IMPL_CLASS.equals(className) && "log".equals(methodName)) {
              return getClassMethodAndLine(
                  previousClassName, previousMethodName, stack[i+1].getLineNumber());
          } else if (REF_LOG_CLASS.equals(className) && ("info".equals(methodName) ||
                  "error".equals(methodName) || "warning".equals(methodName) || "debug".equals(methodName))) {
              return getClassMethodAndLine(
                      previousClassName, previousMethodName, stack[i + 1].getLineNumber());
          } else if ((SLF4J_LOG_CLASS.equals(className) || SLF4J_BASE_LOG_CLASS.equals(className)) &&
                  ("info".equals(methodName) || "error".equals(methodName) || "warn".equals(methodName)
                  || "debug".equals(methodName) || "trace".equals(methodName))) {
              return getClassMethodAndLine(
                      previousClassName, previousMethodName, stack[i + 1].getLineNumber());
          } else if (JUL_LOG_CLASS.equals(className) && ("log".equals(methodName) ||
                  "logp".equals(methodName) || "logrb".equals(methodName)
                  || "severe".equals(methodName) || "warning".equals(methodName) || "info".equals(methodName)
                  || "config".equals(methodName) || "fine".equals(methodName) || "finer".equals(methodName)
                  || "finest".equals(methodName) || "entering".equals(methodName)
                  || "exiting".equals(methodName) || "throwing".equals(methodName))) {
              return getClassMethodAndLine(
                      previousClassName, previousMethodName, stack[i + 1].getLineNumber());
          } else {
              // Only non-logging frames become the candidate caller.
              previousClassName = className;
              previousMethodName = methodName;
          }
      }
      return UNKNOWN;
  }

  private static String getClassMethodAndLine(
          String className, String methodName, int lineNumber) {
      // For example "com.a.Foo#run():42".
      return String.format("%s#%s():%d", className, methodName, lineNumber);
  }
}
