package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.EntryExt;
import com.zalnoren.mbs.impl.services.log.LogContextBundle;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * This is an actual implementation of the OSGi {@link LogService}. It is
 * registered through a factory and is different for each user of the service,
 * so entries can be marked with the bundle that logged them.
 * @see org.osgi.service.log.LogService
 */
public class LogServiceImpl implements LogService {

  private static final String    NO_MESSAGE   = "";

  private final Bundle           bundle;
  private final LogStackConfig   config;
  private final LogContextBundle logContext;


  LogServiceImpl(Bundle bundle, LogStackConfig config, LogContextBundle logContext) {
    this.bundle = bundle;
    this.config = config;
    this.logContext = logContext;
  }

  /**
   * Fetches the maximal log level from the log context {@link #logContext}, or
   * uses the info level if none is set. Without a log context every level is enabled.
   * @param level
   * @return whether the level is enabled
   */
  private boolean isLevelEnabled(int level) {
    if (logContext == null) {
      return true;
    }
    // A context that sets no level limits logging to LOG_INFO and more severe levels.
    Number max= logContext.getLevel(null);
    int maxLevel= (null == max) ? LOG_INFO: max.intValue();
    // LogService levels grow less severe as the number grows (ERROR 1 to DEBUG 4). With max INFO
    // (3), WARNING (2) passes and DEBUG (4) does not.
    return (level <= maxLevel);
  }
  /**
   * @param level
   * @param message
   * @see org.osgi.service.log.LogService#log(int, java.lang.String)
   */
  public final void log(int level, String message) {
      logInner(null, level, message, null);
  }
  /**
   * @param level
   * @param message
   * @param exception
   * @see org.osgi.service.log.LogService#log(int, java.lang.String, java.lang.Throwable)
   */
  public final void log(int level, String message, Throwable exception) {
      logInner(null, level, message, exception);
  }
  /**
   * @param sr
   * @param level
   * @param message
   * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference, int, java.lang.String)
   */
  public final void log(ServiceReference sr, int level, String message) {
      logInner(sr, level, message, null);
  }
  /**
   * @param sr ServiceReference
   * @param level int
   * @param message String
   * @param exception Throwable
   * @see org.osgi.service.log.LogService#log(org.osgi.framework.ServiceReference, int, java.lang.String, java.lang.Throwable)
   */
  public void log(ServiceReference sr, int level, String message, Throwable exception) {
      logInner(sr, level, message, exception);
  }

  private final void logInner(ServiceReference<?> sr, int level, String message, Throwable exception) {
      // A non-null exception makes params non-null, so the message is then run through NLS.fmt as
      // a pattern; without one it is used verbatim.
      Object[] params = (null == exception) ? null: new Object[]{exception};
      logEntry(level, message, params, sr);
  }

  /**
   *
   * @param level int
   * @param pattern String
   * @param params Object[]
   * @param ref
   */
  private final void logEntry(int level, String pattern, Object[] params, ServiceReference<?> ref) {
      Throwable throwable = null;
      if (null != params) {
          // check last parameters for throwable
          for (int i = params.length - 1; i >= 0; i--) {
              if (params[i] instanceof Throwable) {
                  throwable = (Throwable) params[i];
                  break;
              }
          }
      }
      String message;
      if (null != params && null != pattern) {
          message = NLS.fmt(pattern, params);
      } else {
          message = (null == pattern) ? NO_MESSAGE : pattern;
      }
      config.enhance();

      // Entries are appended even when the level is disabled; only the flag records whether the
      // level passed.
      config.append(new EntryExt("", bundle, ref, level, message,
          throwable, isLevelEnabled(level)), null);
  }

}
