/*
 * Acts as a ManagedService under its runtime class name and holds the flags it reads from
 * configuration. It fans out enhance and append calls to every LogEntryEnhancer and
 * LogEntryAppender service it tracks. Each fan-out goes through PrivilegedRunner with an operation
 * code that dispatchPrivileged routes to enhance0 or append0. Calls run synchronously in the
 * caller's thread. A failing appender or enhancer is reported on standard error and does not stop
 * the others.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.impl.services.log.util.Util;
import com.zalnoren.mbs.services.log.spi.Entry;
import com.zalnoren.mbs.services.log.spi.LogEntryAppender;
import com.zalnoren.mbs.services.log.spi.LogEntryEnhancer;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Log configuration and synchronous dispatcher of log entries to registered
 * LogEntryAppender's
 */
public class LogStackConfig
  extends LogContext
  implements LogEntryEnhancer, LogEntryAppender, PrivilegedDispatcher {
  /**
   * Set only from configuration in updated; both are false until then.
   */
  public boolean lineNumbersEnabled, threadNamesEnabled;

  protected boolean skipExceptions;
  
  /**
   * Matches the default used in updated, so a configuration without this key resets it to 10000.
   */
  public int logListenerTimeout = 10000;

  private ServiceTracker<LogEntryAppender, LogEntryAppender> appendersTracker;

  private ServiceTracker<LogEntryEnhancer, LogEntryEnhancer> enhancersTracker;

  private ServiceRegistration<ManagedService> reg;

  private static final int APPEND = 1;
  private static final int ENHANCE = 2;

  /**
   * Both trackers are opened before the ManagedService registration, so any configuration callback
   * finds them ready; the PID is the runtime class name, so a subclass gets its own PID.
   */
  public LogStackConfig(BundleContext bc) {
    appendersTracker = new ServiceTracker<LogEntryAppender, LogEntryAppender>(bc, LogEntryAppender.class, null);
    enhancersTracker = new ServiceTracker<LogEntryEnhancer, LogEntryEnhancer>(bc, LogEntryEnhancer.class, null);
    appendersTracker.open();
    enhancersTracker.open();
    Hashtable<String, Object> properties = new Hashtable<String, Object>(2);
    properties.put(Constants.SERVICE_PID, getClass().getName());
    reg = bc.registerService(ManagedService.class, this, properties);
  }

  /**
   * Each resource is checked for null before it is released.
   */
  public void close() {
    if (null != appendersTracker) {
      appendersTracker.close();
    }
    if (null != enhancersTracker) {
      enhancersTracker.close();
    }
    if (null != reg) {
      reg.unregister();
    }
  }

  public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
    // LogContext handles the dictionary first, then this class reads its own keys with their
    // defaults.
    super.updated(properties);

    lineNumbersEnabled = Util.getBoolean("lineNumbersEnabled", properties, false);
    threadNamesEnabled = Util.getBoolean("threadNamesEnabled", properties, false);
    skipExceptions = Util.getBoolean("skipExceptions", properties, false);
    logListenerTimeout = Util.getInteger("logListenerTimeout", properties, 10000);
  }

  /**
   * Exceptions from the privileged call are swallowed, so enhance never throws.
   */
  public void enhance() {
    try {
      PrivilegedRunner.doPrivileged(null, this, ENHANCE, null);
    } catch (Exception e) {
      // $JL-EXC$
    }
  }

  private void enhance0() {

    // getServices returns a snapshot, or null when no enhancer is tracked, which the loop
    // condition treats as empty.
    Object[] enhancers = enhancersTracker.getServices();
    for (int i = 0; enhancers != null && i < enhancers.length; i++) {
      if (enhancers[i] != null) {
        try {
          ((LogEntryEnhancer)enhancers[i]).enhance();
        } catch (Throwable t) {
          // Catching Throwable per enhancer keeps one failure from stopping the rest.
          System.err.println("Enhancer failed: " + t);
        }
      }
    }
  }
  
  /**
   * Like enhance, never throws; the marker travels as the second dispatch argument.
   */
  public void append(Entry event, Object marker) {
    try {
      PrivilegedRunner.doPrivileged(null, this, APPEND, event, marker, null, null);
    } catch (Exception e) {
      // $JL-EXC$
    }
  }

  protected void append0(Entry event, Object marker) {
    // Same snapshot-and-isolate pattern as enhance0; every appender sees the entry in the order
    // getServices returned them.
    Object[] appenders = appendersTracker.getServices();
    for (int i = 0; appenders != null && i < appenders.length; i++) {
      if (appenders[i] != null) {
        try {
          ((LogEntryAppender)appenders[i]).append(event, marker);
        } catch (Throwable t) {
          System.err.println("Appender failed: " + t);
        }
      }
    }
  }

  /**
   * Logs the entry to the platform logger.
   *
   * @param logger            platform logger
   * @param event		       log entry to be logged
   * @param exc               whether the entry's exception is logged too
   */
  public static final void log(Logger logger, Entry event, boolean exc) {
    Bundle b = event.getBundle();
    // An entry without a bundle is logged with module id 0.
    long moduleId = (null != b) ? b.getBundleId() : 0L;
    String message = event.getMessage();
    // With exc false the entry's exception is dropped and null is passed to the logger.
    Throwable t = exc ? event.getException() : null;
    logger.log(event.getLevel(), event.getTime(), moduleId, message, t);
  }

  public File[] getLogFiles()
          throws IOException {
    // No log files are provided by this class.
    return null;
  }
  
  public Object dispatchPrivileged(int type, Object firstArg, Object secondArg, Object thirdArg,
                                   Object fourthArg) throws Exception {
    // Codes other than APPEND and ENHANCE do nothing and return null.
    switch (type) {
    case APPEND:
      append0((Entry)firstArg, secondArg);
      break;
    case ENHANCE:
      enhance0();
      break;
    default:
      break;
    }
    return null;
  }
}
